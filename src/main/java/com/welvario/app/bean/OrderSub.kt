/*
 * Holds one purchased order line: product and spec names, sale attributes, main image, unit price,
 * quantity, amount, product type and colored-diamond details.
 */
package com.welvario.app.bean

/**
 * Price and amount are Double here; no parameter has a default, so every field must be supplied.
 */
class OrderSub (
    var orderSubNo      : String,                  //子订单号
    var prodName        : String,                  //商品名称
    var skuName         : String,                  //规格名称
    var attrJson        : String,                  //销售属性
    var frontImg        : String,                  //主图地址
    var price           : Double,                  //商品单价
    var num             : Int,                     //购买数量
    var amount          : Double,                  //金额
    var prodType        : Int,                     //商品类型
    var colorDiamondsResponse: DiamondSearchBean   //彩钻信息
)
