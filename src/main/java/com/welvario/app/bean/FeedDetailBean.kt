/*
 * Bundles counters, media strings, labels, a UserInfoBase and a CustomizationBean into one mutable
 * holder.
 */
package com.welvario.app.bean

/**
 * Every argument is required and non-null; both lists are ArrayList, so they can be changed in
 * place.
 */
class FeedDetailBean(

    var id: Int,

    var zanNum: Int,

    var isZan: Int,

    var replyNum: Int,

    var imgs: ArrayList<String>,

    var msgTitle: String,

    var msgContent: String,

    var videoThumb: String,

    var video: String,

    var labelList: ArrayList<LabelList>,

    var userInfoBase: UserInfoBase,

    var customizationCartInfo: CustomizationBean,

    var time: String

)
