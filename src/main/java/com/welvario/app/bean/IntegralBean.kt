/*
 * Holds one record of four integers and two strings, with no defaults.
 */
package com.welvario.app.bean

data class IntegralBean(
    var id: Int,
    var changeType: Int,
    var changeCount: Int,
    var category: Int,
    var remark: String,
    var ctime: String
)
