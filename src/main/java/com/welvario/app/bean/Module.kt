package com.welvario.app.bean

/**
 * All five flags are Int rather than Boolean, and none has a default.
 */
class Module(
    var guarantee:Int, //保证
    var commit:Int,//承诺
    var detailAttr:Int,//商品属性
    var detailWeb:Int,//网站详情
    var modelHand:Int//手持
)
