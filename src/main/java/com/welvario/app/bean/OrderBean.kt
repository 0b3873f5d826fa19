/*
 * Holds one order as a flat record of mutable properties: type and status codes are Ints, amounts
 * and times are kept as Strings, and related data hangs off it as nested objects and
 * java.util.ArrayList collections of sub-items, status logs, discounts, refund, address, express
 * schedule and custom info.
 */
package com.welvario.app.bean

import java.util.ArrayList

/**
 * Every parameter is non-null with no default, so each value must be supplied. As a data class,
 * equals and hashCode cover all these vars and the nested lists, so mutating an instance stored in
 * a hash-based collection breaks its lookup.
 */
data class OrderBean(var orderType: Int,
                     var orderNo: String,
                     var subject: String,
                     var totalNum: Int,
                     var totalAmount: String,
                     var actualAmount: String,
                     var selectPayType: Int,
                     var paidAmount: String,
                     var remark: String,
                     var orderStatus: Int,
                     var statusRemark: String,
                     var refundStatus: Int,
                     var refundNo: String,
                     var refundAmount: String,
                     var deliverType: Int,
                     var expressAmount: String,
                     var expressNo: String,
                     var purchaseStatus: Int,
                     var purchaseExpressNo: String,
                     var expireTime: String,
                     var payTime: String,
                     var deliverTime: String,
                     var finishTime: String,
                     var cancelTime: String,
                     var ctime: String,
                     var depositAmount: String,
                     var finalAmount: String,
                     var supportRefund: Boolean,

                     var orderSubList: ArrayList<OrderSubList>,
                     var orderStatusLogList: ArrayList<OrderStatusLogList>,
                     var orderAddr: OrderAddr,
                     var orderDiscountDetailList: ArrayList<OrderDiscountDetailList>,
                     var orderRefundInfo: OrderRefundInfo,
                     var expressschdule: Expressschdule,
                     var orderCustomInfo: OrderCustomInfo
)
