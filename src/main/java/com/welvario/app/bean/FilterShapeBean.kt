/*
 * Mutable shape filter option whose fields all have defaults, so it can be built with no
 * arguments.
 */
package com.welvario.app.bean

data class FilterShapeBean(
    var shapeName: String = "",
    var shapeCode: String = "",
    var itemImage: Int = 0,
    var itemSelectImage: Int = 0,
    var isSelect: Boolean = false,
    var diamondPic: String = "",
    var id: Int = 0
)
