package com.welvario.app.bean

import java.util.ArrayList

/**
 * Every field has a default, so an empty instance can be built. copy() shares the same couponIds
 * list.
 */
data class CouponSelectIdBean(
    /**
     * 现金券是否统一封装 首次进来时 优先选择广告券，广告券小于最大时以广告券为主  true：以广告券为主 false：以现金券为主
     */
    var couponIsFirst:Boolean = true,
    /**
     * 现金券是否统一封装 首次进来时 优先选择现金券 ，现金券小于最大时以现金券为主  true：以现金券为主 false：以广告券为主
     */
    var cashIsFirst:Boolean = true,

    /**
     * 界面展示的抵扣券个数
     */
    var couponNum:Int = 0,
    /**
     * 界面展示的抵扣券个数
     */
    var cashNum:Int = 0,
    var couponIds:ArrayList<CouponId> = arrayListOf<CouponId>(),
    var cashRecordId:Int = 0

)
