package com.welvario.app.bean

import java.util.ArrayList

/**
 * 產品詳情
 * id int 否 產品id
 * mainImg string 否 產品主圖
 * name string 否 產品名稱
 * goodsNo string 否 產品編號
 * categoryId int 否 產品分類id
 * originPrice double 否 產品原價
 * sellPrice double 否 產品售價
 * descr string 否 產品描述
 * imgList string[] 否 產品相冊
 * video string 否 產品視頻
 * isSold boolean 否 是否售罄 true:是 false:否
 * supportRefund boolean 否 是否支持退換 true:是 false:否
 * displayPosition string 否 產品展示位
 * content string 否 產品詳情
 * totalStock int 否 產品庫存
 * prodSkuAttrMap object[] 否 產品属性
 * skuList object[] 否 產品規格
 */
class Prod(
    var id: Int,
    var mainImg: String,
    var name: String,
    var goodsNo: String,
    var categoryId: Int,
    var originPrice: Double,
    var sellPrice: Double,
    var descr: String,
    var imgList: ArrayList<String>,
    var video: String,
    var isSold: Boolean,
    var supportRefund: Boolean,
    var displayPosition: String,
    var content: String,
    var totalStock: Int,
    var isFavorite: Boolean,
    var favoriteId: Int,
    val prodSkuAttrMap: ArrayList<ProdSkuAttrMap>,
    var skuList: ArrayList<SkuList>
)
