/*
 * Pairs an integer coupon id with a mold string, both mutable.
 */
package com.welvario.app.bean

class CouponId(
    var id:Int,
    var mold:String
)
