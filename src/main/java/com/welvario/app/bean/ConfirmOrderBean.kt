package com.welvario.app.bean

import java.util.ArrayList

//请求参数
data class ConfirmOrderBean(
    var type:String,
    var confirmGoods:ArrayList<GoodsBean>,
    var cartInfoResponse:CustomizationBean,
    var isFlag:Boolean,
    //订单返回参数
    var orderAmountResponse:OrderAmountResponse,
    var cashRecordId:Int,
    var batchNo:String,
    var couponIds:ArrayList<CouponId>,
    //是否使用积分
    var useIntegral:Int,
    //是否其用金额
    var useDeposit:Int,
    //微信付款
    var wechatAccount:String,
)
