/*
 * Pairs a type and description with a checked flag that defaults to false.
 */
package com.welvario.app.bean

data class InfoBean(
    var type: String = "",
    var desc: String = "",
    var isChecked: Boolean = false,
)
