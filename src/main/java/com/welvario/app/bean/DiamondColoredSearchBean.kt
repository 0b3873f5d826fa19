/*
 * Holds one diamond record as a single mutable data class: grading text, media and certificate
 * links, price strings, sale and favorite flags, nested lists, and integer fields kept for
 * comparison.
 */
package com.welvario.app.bean

import java.util.ArrayList

/**
 * Every parameter has a default, so Kotlin also emits a no-argument JVM constructor, and the class
 * can be built empty and filled field by field. The generated equals and hashCode read every
 * property, including the lists and isClick, so changing any of them after insertion into a
 * hash-based collection breaks lookup. copy duplicates only the top level, so the copy shares the
 * same ArrayList instances.
 */
data class DiamondColoredSearchBean(
    var id: Int = 0,
    var fromApi: String = "",
    var channelNo: String = "",
    var shape: String = "",
    var shapeName: String = "",
    var weight: Double = 0.0,
    var color: String = "",
    var clarity: String = "",
    var cutGrade: String = "",
    var polish: String = "",
    var symmetry: String = "",
    var fluorescenceIntensity: String = "",
    var measurements: String = "",
    var lab: String = "",
    var certificate: String = "",
    var price: String = "",
    var country: String = "",
    var certificateLink: String = "",
    var certificateOssLink: String = "",
    var shareImg: String = "",
    var imageLink: String = "",
    var imageOssLink: String = "",
    var videoLink: String = "",
    var videoOssLink: String = "",
    var thumbnailImg: String = "",
    var shade: String = "",
    var milky: String = "",
    var clean: String = "",

    var imageDown: Boolean = false,
    var imageList: ArrayList<DetailBannerNewBean> = ArrayList(),
    var videoDown: Boolean = false,
    var certDown: Boolean = false,
    var isSold: Boolean = false,
    var isSale: Boolean = false,
    var isAtSold: Boolean = false,
    var taskId: Int = 0,
    var sellPrice: String = "",
    var memberPrice: String = "",
    var isFavorite: Boolean = false,
    var favoriteId: Int = 0,
    var jsonArray: ArrayList<JsonArray> = ArrayList(),
    var goodsLabelPic: ArrayList<String> = ArrayList(),
    var prodLabelPicList: ArrayList<ProdLabelPicList> = ArrayList(),
    var couponList: ArrayList<String> = ArrayList(),
    var hueSaturationList: ArrayList<HueSaturation> = ArrayList(),
    var couponPrice: String = "",
    var tonal: String = "",
    var subTonal: String = "",
    var shoppingCartCount: Int = 0,
    var diamondType: String = "",
    var contentPath: String = "",
    var ctime: String = "",
    var mtime: String = "",
    var security: String = "",
    var securityInfo: String = "",

    // 比较用的字段
    var comparePrice: Int = 0,
    var compareWeight: Int = 0,
    var compareColor: Int = 0,
    var compareClarity: Int = 0,
    var compareCutGrade: Int = 0,
    var isClick: Boolean = false
)
