/*
 * Plain mutable holder of one user's profile and account fields; not being a data class, it
 * compares by reference.
 */
package com.welvario.app.bean

class UserInfo(
    var id: Int,
    var lastLoginTime: String,//登录时间
    var userLevel: String,//用户等级
    var diamondsDiscountRate: Double,//折扣
    var username: String,//用户名
    var nickname: String,//昵称
    var phone: String,//手机
    var icon: String,//头像
    var feedLabelPic: String,
    var integral: Int,
    var wechatAccount: String,
    var gender: Int
)
