package com.welvario.app.bean

/**
 * Every field is a non-null var, including isSelect and isShowDescribe; data class equality covers
 * these, so toggling selection or description display changes equals and hashCode.
 */
data class CouponBean(
    var id: Int,//id
    var templateId: Int,
    var name: String,//优惠券名称
    var descr: String,//优惠券描述
    var type: String,//优惠类型
    var usedCondition: Double,//满减条件（满xx使用）
    var usedValue: Double,//优惠金额
    var priority: Int,//优先级
    var getTime: String,//获取时间
    var usedTime: String,//使用时间
    var couponStatus:Int,//优惠券状态
    var getChannel: Int,//优惠券来源
    var categoryId: Int,//优惠劵大分类ID
    var usedStartTime: String,//有效使用时间小时段开始小时
    var usedEndTime: String,//有效使用时间小时段结束小时
    var usedStartDate: String,//有效使用时间开始日期
    var usedEndDate: String,//有效使用时间结束日期
    var useScope: String,//使用范围
    var specialId: String,//品类、商品Id
    var useScopeDescr: String,//使用范围文本描述
    var isShowDescribe: Boolean,//是否展示全部描述
    var isReceive: Boolean,
    var isOptimal: Boolean,//是否是最优惠券，true:最优，false不是最优
    var isSelect: Boolean,//是否是选中，true选中
    var mold: String,//优惠券模块分类
    var enterType: Int,//优惠券页面分类
    var routeCode: String//该优惠券routeCode
)
