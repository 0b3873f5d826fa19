package com.welvario.app.bean

/**
 * @param extraInfo 支付参数
 * @param orderNo 订单号
 */

data class PayOrderBean(
    var orderNo: String,
    var orderStatus:Int,
    var payNo:String,
    var extraInfo: ExtraInfo,
)
