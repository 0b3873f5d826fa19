/*
 * Holds one diamond record as mutable properties with no logic: source identifiers, grading
 * strings, remote and stored media links with matching download flags, sale state and prices, and
 * favourite state.
 */
package com.welvario.app.bean

import java.util.ArrayList

/**
 * No parameter has a default, so every value must be supplied; as a plain class rather than a data
 * class, equality is by reference, and price is a String while sellPrice and memberPrice are
 * Doubles.
 */
class Diamond(
    var id: Int,
    var fromApi: String,//数据来自上游供货商
    var channelNo: String,//上游供货商的标志位

    var shape: String,
    var shapeName: String,//网页版特殊使用

    var weight: Double,
    var color: String,
    var clarity: String,
    var cutGrade: String,
    var polish: String,
    var symmetry: String,
    var fluorescenceIntensity: String,
    var measurements: String,
    var lab: String,
    var certificate: String,//证书号

    var country: String,
    var shade: String,//网页版特殊使用
    var milky: String,//网页版特殊使用
    var clean: String,//网页版特殊使用

    var price: String,

    var certificateLink: String,
    var certificateOssLink: String,
    var imageLink: String,
    var imageOssLink: String,
    var thumbnailImg: String,
    var videoLink: String,
    var videoOssLink: String,

    var imageDown: Boolean,//本地图片是否已存在
    var videoDown: Boolean,//本地视频是否已存在
    var certDown: Boolean,//本地证书是否已存在

    var isSold: Boolean,//true已购买
    var isSale: Boolean,//true在售
    var isAtSold: Boolean,//true此钻的销售价和会员价一样

    var sellPrice: Double,//当前售价
    var memberPrice: Double,//未限时降价的价格

    var isFavorite: Boolean,
    var favoriteId: Int,//用户收藏钻的id

    var jsonArray: ArrayList<JsonArray>
)
