package com.welvario.app.bean

/**
 * Every field has a default, so a no-argument construction works; expTimestamp is an Int, capped
 * at 2,147,483,647.
 */
data class LoginInfoBean(
    var isRegister: Boolean =false, //是否是员工 true:是 false:否
    var isRegisterNew: Boolean =false, //是否补充个人信息 true:是 false:否
    var userId: String = "", //用户ID
    var token: String = "", //授权Token
    var ctime: String = "", //当前时间
    var phone: String = "", //手机号码
    var salesName: String = "", //姓名
    var isQuestion: Boolean = false,
    var expTimestamp: Int = 0,
)
