/*
 * Holds a reply's text, time, id and two UserInfo records.
 */
package com.welvario.app.bean

class SubReplyBean(
        var content: String,
        var ctime: String,
        var feedReplyId: Int,
        var replyUserInfo: UserInfo,
        var userInfo: UserInfo
)
