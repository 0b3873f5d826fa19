/*
 * Wraps a response's data, code, message and optional paging info.
 */
package com.welvario.app.base

data class BaseResultData<T>(
    val data : T?,
    val code : String,
    val msg : String,
    val page : PageData?
){
    companion object{
        /**
         * Builds a failure with fixed code, no data or page.
         */
        fun <T> error(errorMsg : String) = BaseResultData<T>(null, "99999", errorMsg, null)
    }
}
