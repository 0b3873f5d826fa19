/*
 * Holds path, check flag and title; defaults are empty and false.
 */
package com.welvario.app.bean

data class HueSaturation(
    var path: String = "",
    var check : Boolean = false,
    var title : String = ""
)
