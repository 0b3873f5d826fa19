/*
 * Holds one refund record for an order: status and apply type are Ints, while the amount and times
 * are Strings.
 */
package com.welvario.app.bean

class OrderRefundInfo(
    var id:Int,
    var refundNo:String,
    var refundAmount:String,
    var refundStatus:Int,
    var refuseReason:String,
    var applyType:Int,
    var refundTime:String,
    var applyReason:String,
    var applyRemark:String,
    var expressNo:String,
    var deliverTime:String,
    var receiveTime:String,
)
