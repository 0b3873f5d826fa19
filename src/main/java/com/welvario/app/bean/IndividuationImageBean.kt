/*
 * Holds an image list, a video string and two text values, each defaulted to empty.
 */
package com.welvario.app.bean

import java.util.LinkedList

data class IndividuationImageBean(
    var image: LinkedList<ShowImageBean> = LinkedList<ShowImageBean>(),//图片列表
    var video: String = "",//视频
    var num: String = "",
    var quality: String = "",
)
