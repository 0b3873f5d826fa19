/*
 * Links one attribute value to a product SKU; every field defaults, allowing no-argument
 * construction.
 */
package com.welvario.app.bean

class ProdSkuAttrMap(
    var id: Int = 0,
    var attrId: Int = 0,
    var attrCode: String = "",
    var attrName: String = "",
    var attrValueId: Int = 0,
    var attrValueCode: String = "",
    var attrValueName: String = "",
    var prodId: Int = 0,
    var skuId: Int = 0,
)
