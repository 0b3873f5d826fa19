/*
 * Holds a product's detail record: identity, prices, text and media, stock, favourite state and
 * nested SKU, attribute, label and module data. Every property has a default, so an instance can
 * be built with no arguments and filled in later.
 */
package com.welvario.app.bean

import java.util.ArrayList

/**
 * Some list-like values, such as imgList and skuList, are plain strings. contentImgs, attrItemList
 * and goodsLabelPic are nullable lists, while prodLabelPicList starts as an empty list and is
 * never null at construction.
 */
class DiamondDetailBean (
    var id: Int = 0,
    var goodsNo: String = "",
    var goodsType: Int = 0,
    var name: String = "",
    var categoryId: Int = 0,
    var originPrice: Double = 0.0,
    var sellPrice: Double = 0.0,
    var couponPrice: Double = 0.0,
    var descr: String = "",
    var mainImg: String = "",
    var imgList: String = "",
    var video: String = "",
    var isSold: Boolean = false,
    var supportRefund: Boolean = false,
    var displayPosition: String = "",
    var content: String = "",
    var totalStock: Int = 0,
    var isFavorite: Boolean = false,
    var favoriteId: Int = 0,
    var designTitle: String = "",
    var designContent: String = "",
    var skuList: String = "",
    var security: String = "",
    var securityInfo: String = "",
    var sku: SkuList? = null,
    var contentImgs: ArrayList<String>? = null,
    var attrItemList: ArrayList<DiamondSelectBean>? = null,
    var goodsLabelPic: ArrayList<String>? = null,
    var prodLabelPicList: ArrayList<ProdLabelPicList> = ArrayList(),
    var shoppingCartCount: Int = 0,
    var contentPath: String = "",
    var module: Module? = null,
    var mainImgDiamondsShape: String = ""
)
