/*
 * Sales adviser's id, name, phone, WeChat account, introduction and icon, with data-class equality
 * and copy.
 */
package com.welvario.app.bean

data class AdviserInfoBean(
    var id: Int,
    var salesName: String,
    var phone: String,
    var wechatAccount: String,
    var introduce: String,
    var icon: String
)
