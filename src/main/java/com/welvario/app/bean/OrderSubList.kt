/*
 * Carries a full sub-order record: ids, order and sub-order numbers, status, product and SKU
 * details, pricing, extension data, category, route code, and both diamond and colored-diamond
 * details.
 */
package com.welvario.app.bean

/**
 * Unlike OrderSub, price and amount are String, and both diamond responses are carried; orderId is
 * Long while the other ids are Int, and no field has a default.
 */
class OrderSubList(
    var id                          : Int,          //主键
    var userId                      : Int,          //用户id
    var orderId                     : Long,         //订单id
    var orderNo                     : String,       //订单编号
    var orderSubNo                  : String,       //子订单号
    var orderStatus                 : Int,          //子订单状态
    var prodType                    : Int,          //商品类型
    var prodId                      : Int,          //商品id
    var skuId                       : Int,          //sku id
    var prodName                    : String,       //商品名称
    var skuName                     : String,       //规格名称
    var attrJson                    : String,       //销售属性
    var frontImg                    : String,       //主图地址
    var price                       : String,       //商品单价
    var num                         : Int,          //购买数量
    var amount                      : String,       //金额
    var extJson                     : String,       //扩展字段
    var categoryType                : String,       //商品类目type
    var categoryName                : String,       //商品类目名称
    var routeCode                   : Int,          //路由码
    var diamondsResponse            : DiamondSearchBean,        //钻石信息
    var colorDiamondsResponse       : DiamondSearchBean,        //彩钻信息
)
