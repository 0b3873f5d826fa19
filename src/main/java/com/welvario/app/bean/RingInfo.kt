/*
 * Holds one SKU's product data: images, video, prices, stock counts and attributes in several
 * forms.
 */
package com.welvario.app.bean

/**
 * Attributes appear as the attrJson string alongside attrJsonArray, attrMapList and attrMap; the
 * class does not keep these consistent, so whoever changes one must update the rest.
 */
class RingInfo(var id: Int,
               var prodId: Int,
               var skuNo: String,
               var skuName: String,
               var extJson: ExtJson,
               var attrJson: String,
               var attrJsonArray: ArrayList<AttrJsonArray>,
               var frontImg: String,
               var sideImg: String,
               var otherImg: ArrayList<String>,
               var video: String,
               var originPrice: Double,
               var sellPrice: Double,
               var totalStock: Int,
               var soldStock: Int,
               var descrJsonArray: ArrayList<JsonArray>,
               var skuShapList: ArrayList<String>,
               var attrMapList: ArrayList<ProdSkuAttrMap>,
               var attrMap: AttrMap)
