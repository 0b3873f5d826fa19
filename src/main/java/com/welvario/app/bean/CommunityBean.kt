/*
 * Pairs a list of community feed posts with a reminder message count.
 */
package com.welvario.app.bean

import java.util.ArrayList

data class CommunityBean(
    //社区贴子列表
    var feedDetailResponses: ArrayList<FeedDetailBean>,
    //提醒消息数量
    var messageNum: Int
)
