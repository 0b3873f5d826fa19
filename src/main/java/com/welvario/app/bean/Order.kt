package com.welvario.app.bean

/**
 * Every field, including the custom info and sub-order list, must be supplied; equality is by
 * identity.
 */
class Order(
    var orderType: Int,//：订单类型（int）
    var totalNum: Int, //：商品数量（int）
    var totalAmount: Double,//：订单总价
    var actualAmount: Double,//：实付金额
    var paidAmount: Double,//：已支付金额
    var orderStatus: Int,//：订单状态（int）
    var orderNo: String,//：订单号（string）
    var subject: String,//：商品标题（string）
    var remark: String,//：用户备注（string）
    var orderCustomInfo: OrderCustomInfo,//：定制详情对象
    var orderSubList: ArrayList<OrderSub>,//：销售子订单集合
    var ctime: String//：创建时间
) {
}
