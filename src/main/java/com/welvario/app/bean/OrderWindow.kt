/*
 * Pairs an image address with a jump address; both default to empty.
 */
package com.welvario.app.bean

class OrderWindow (
    var imgUrl  : String = "",  //图片
    var jumpUrl : String = "",  //跳转地址
)
