/*
 * Holds one product record: identifiers, name, media links, prices, stock, SKU and attribute
 * lists, label pictures, and like and favourite state, all as mutable properties.
 */
package com.welvario.app.bean

/**
 * Every parameter has a default, so an instance can be built with no arguments; goodsType then
 * starts at 1 and the other fields at zero, false or empty. Each instance gets its own new lists,
 * but copy() is shallow, so a copy shares those lists with its source.
 */
data class RecommendBean(
    var id: Int = 0,
    var goodsNo: String = "",
    var goodsType: Int = 1,
    var name: String = "",
    var mainImg: String = "",
    var mainImgDiamondsShape: String = "",
    var video: String = "",
    var isSold: Boolean = false,
    var supportRefund: Boolean = false,
    var isFavorite: Boolean = false,
    var favoriteId: Int = 0,
    var displayPosition: String = "",
    var content: String = "",
    var skuList: ArrayList<SkuList> = ArrayList(),
    var attrItemList: ArrayList<AttrItemList> = ArrayList(),
    var totalStock: Int = 0,
    var categoryId: Int = 0,
    var originPrice: Double = 0.0,
    var sellPrice: Double = 0.0,
    var couponPrice: Double = 0.0,
    var imgList: ArrayList<String> = ArrayList(),
    var goodsLabelPic: ArrayList<String> = ArrayList(),
    var prodLabelPicList: ArrayList<ProdLabelPicList> = ArrayList(),
    var descr: String = "",
    var isZan: Boolean = false,
    var zanCount: Int = 0,
    var routeCode: Int = 0,
    var prodSkuAttrMap: ArrayList<ProdSkuAttrMap> = ArrayList()
)
