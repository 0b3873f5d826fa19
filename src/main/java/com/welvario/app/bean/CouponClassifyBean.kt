/*
 * Groups a list of coupon records under one coupon type code and name.
 */
package com.welvario.app.bean

data class CouponClassifyBean(
    var code: String,//优惠券类型标识
    var name: String,//优惠券类型
    var couponResponseList: ArrayList<CouponBean>,//优惠券列表
)
