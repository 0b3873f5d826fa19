/*
 * Data class holding one reply's text, time, type, feed id and UserInfo.
 */
package com.welvario.app.bean

data class ReplyToMeBean(
        var content: String,
        var ctime: String,
        var feedBaseId: Int,
        var replyType: Int,
        var userInfo: UserInfo
)
