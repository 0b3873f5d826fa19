/*
 * Holds one SKU of a product: its ids, names, images, video, prices, stock and several attribute
 * fields that are kept as plain strings. Every property is mutable and has a default.
 */
package com.welvario.app.bean

/**
 * Non-null strings default to an empty string and numbers to zero, while nullable fields stay null
 * until set, so callers must check them before use.
 */
class DiamondDetailAttrBean (
    var id: Int = 0,
    var prodId: Int = 0,
    var skuNo: String? = null,
    var skuName: String? = null,
    var attrJson: String = "",
    var frontImg: String = "",
    var sideImg: String? = null,
    var otherImg: String? = null,
    var imageList: List<DetailBannerNewBean>? = null,
    var video: String? = null,
    var originPrice: Double = 0.0,
    var sellPrice: Double = 0.0,
    var totalStock: Int = 0,
    var soldStock: Int = 0,
    var descrJsonArray: String? = null,
    var skuShapList: String? = null,
    var attrMap: String? = null
)
