package com.welvario.app.bean

/**
 * orderNo : 订单号
 * factAmount : 	总金额
 * depositAmount : 已支付定金
 * finalAmount : 尾款金额
 */
data class SubmitOrderBean(
        var orderNo: String,
        var factAmount: String,
        var depositAmount: String,
        var finalAmount: String
)
