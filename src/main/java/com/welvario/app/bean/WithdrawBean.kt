package com.welvario.app.bean

/**
 * No field has a default, so every value must be supplied; isSelect is mutable.
 */
data class WithdrawBean(
    var id:Long,
    var userId:Long,
    var name:String,//名称
    var account:String,//微信号\微信名称
    var type:Int,//类型 1 微信 2 支付宝
    var status:Int,//状态,0 待审核 1 审批成功,2审批失败
    var isSelect:Boolean,//是否选中
    var icon:String,//提现方式图标
    var remark:String,//描述
    var ctime:String,//创建时间
    var mtime:String//修改时间
)
