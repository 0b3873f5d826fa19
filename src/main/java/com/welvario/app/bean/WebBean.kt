package com.welvario.app.bean

/**
 * 顶部导航
 */
class WebBean(
    var head: String, //网页头部背景颜色 默认白色
    var top: String,//是否图片制作顶部导航 1是 2否
    var token: String,//头部颜色 白色 黑色 brown黑色
){
}
