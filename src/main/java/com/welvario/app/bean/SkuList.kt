/*
 * Mutable holder of Int ids, image strings, three Double prices, two stock counts and several
 * lists; only totalStock has a default and only imageList is nullable.
 */
package com.welvario.app.bean

class SkuList(var id: Int, var prodId: Int, var skuNo: String, var skuName: String, var frontImg: String, var sideImg: String,
              var shareImg: String, var otherImg: ArrayList<String>, var video: String, var originPrice: Double, var couponPrice: Double,
              var sellPrice: Double, var totalStock: Int = 0, var soldStock: Int, var descrJsonArray: ArrayList<DescrJsonArray>,
              var prodDescInfo: ArrayList<ProdDescInfo>,var skuShapList:ArrayList<String>,
              var couponList:ArrayList<String>,var imageList:List<DetailBannerNewBean>?
)
