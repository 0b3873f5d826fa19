/*
 * Mutable filter option with title, type, selection flag and id, defaulting to empty, false or
 * zero.
 */
package com.welvario.app.bean

data class FilterItemBean(
    var itemTitle: String = "", var itemType: String = "", var isSelect: Boolean = false,
    var id: Int = 0
)
