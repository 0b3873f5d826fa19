package com.welvario.app.bean

/**
 * @param attrs            款式属性
 * @param shapeCode        形状
 * @param skuCode          类型
 * @param ringSize         戒圈大小
 */

data class ParamsSelectBean(
    var attrs: ArrayList<String> = arrayListOf(),
    var shapeName: String = "",
    var shapeCode: String = "",
    var skuName: String = "",
    var skuCode: String = "",
    var widthName: String = "",
    var widthCode: String = "",
    var ringSize: String = "",
    var secondCode: String = "",
    var secondName: String = "",
)
