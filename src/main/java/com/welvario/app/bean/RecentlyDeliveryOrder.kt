/*
 * Mutable holder for a delivered order: totals, express numbers, deliver time, OrderSubList items,
 * Expressschdule and OrderCustomInfo; actualAmount is kept as a String.
 */
package com.welvario.app.bean

class RecentlyDeliveryOrder(
    var orderNo: String,
    var subject: String,
    var totalNum: Int,
    var actualAmount: String,
    var remark: String,
    var expressNo: String,
    var purchaseExpressNo: String,
    var deliverTime: String,
    var orderSubList: ArrayList<OrderSubList>,
    var expressschdule: Expressschdule,
    var orderCustomInfo: OrderCustomInfo,
)
