/*
 * Holds one item's selection data: shape, picture, SKU, ring size, price and carat ranges, and
 * lists of chosen diamond parameters.
 */
package com.welvario.app.bean

/**
 * Every field has a default, so it can be built empty; only skuList is nullable, and
 * paramQualityQuick holds Ints while the other parameter lists hold Strings.
 */
data class IntellectDataBean(
    var shapeName:String = "", //品种
    var shapeCode:String = "", //品种code
    var picUrl:String = "", //图片url
    var followType:Int = 0,
    var diamondId:Int = 0,
    var patternInfo:DiamondDialogBean=DiamondDialogBean(),
    var skuList:SkuList?=null,
    var ringSize:String = "",
    var skuName:String = "",
    var skuCode:String = "",
    var minPrice:String = "",
    var maxPrice:String = "",
    var minCarat:Double=0.0,
    var maxCarat:Double=0.0,
    var paramClarity:ArrayList<String> = ArrayList(),
    var paramColor:ArrayList<String> = ArrayList(),
    var paramQualityQuick:ArrayList<Int> = ArrayList(),
    var paramFluorescence:ArrayList<String> = ArrayList(),
    var paramPolish:ArrayList<String> = ArrayList(),
    var paramShape:ArrayList<String> = ArrayList(),
    var paramSymmetry:ArrayList<String> = ArrayList()
)
