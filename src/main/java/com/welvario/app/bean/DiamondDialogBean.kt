/*
 * Mutable product holder whose every parameter has a default, so it can be built with no
 * arguments.
 */
package com.welvario.app.bean

class DiamondDialogBean(
    var prodId: Int = 0,
    var frontImg: String = "",
    var prodName: String = "",
    var attrItemDetail: MutableList<DiamondSelectBean>? = null,
    var skuFrontResponse: SkuList? = null,
    var ringSizeData: String = "",
    var ringShapeData: String = ""
)
