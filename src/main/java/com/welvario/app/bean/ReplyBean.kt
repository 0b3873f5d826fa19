/*
 * Holds one reply's content, time, two UserInfo records, nested SubReplyBean list and
 * isLastOne/isSpread flags.
 */
package com.welvario.app.bean

data class ReplyBean(
    var content: String,
    var feedReplyId: Int,
    var ctime: String,
    var replyUserInfo: UserInfo,
    var userInfo: UserInfo,
    var isLastOne: Boolean,
    var isSpread: Boolean,
    var subList: ArrayList<SubReplyBean>,
)
