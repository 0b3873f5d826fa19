/*
 * One discount entry, linked to its order by orderId, with the amount held as a String.
 */
package com.welvario.app.bean

class OrderDiscountDetailList(
   var id:Int,
   var orderId:Long,
   var discountType:Int,
   var discountAmount:String,
)
