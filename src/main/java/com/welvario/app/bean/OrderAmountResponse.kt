/*
 * Holds an order's price breakdown, with every amount as a String, so amounts must be parsed
 * before any arithmetic; only maxUseIntegral is an Int.
 */
package com.welvario.app.bean

class OrderAmountResponse(
   var orderAmount:String,
   var couponDiscountAmount:String,
   var cashDiscountAmount:String,
   var discountAmount:String,
   var maxUseIntegral:Int,
   var integralAmount:String,
   var expressAmount:String,
   var factAmount:String,
   var depositAmount:String,
   var finalAmount:String
)
