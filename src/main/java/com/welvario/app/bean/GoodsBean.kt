/*
 * Holds one goods record as a mutable data class: ids, a count, three Double prices, boolean
 * flags, and nested diamond, SKU-attribute and attribute-map objects, with no logic of its own.
 */
package com.welvario.app.bean

import java.util.ArrayList

/**
 * Generated equals and hashCode use every property, and all are var, so changing one, such as
 * isCheck, changes the hash of an instance already held in a hash-based collection.
 */
data class GoodsBean(
    var id: Int,
    var prodType: Int,
    var prodId: Int,
    var skuId: Int,
    var count: Int,
    var remark: String,
    var ringSize: String,
    var extJson: String,
    var ctime: String,
    var prodName: String,
    var mainImg: String,
    var goodsNo: String,
    var originPrice: Double,
    var sellPrice: Double,
    var memberPrice: Double,
    var stockIsEnough: Boolean,
    var isCheck: Boolean,
    var isSold: Boolean,
    var categoryType: String,
    var categoryName: String,
    var routeCode: Int,
    var diamondsResponse: DiamondSearchBean,
    var colorDiamondsResponse: DiamondSearchBean,
    var prodSkuAttrMap: ArrayList<ProdSkuAttrMap>,
    var attrMap: AttrMap
)
