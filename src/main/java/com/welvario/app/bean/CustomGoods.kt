/*
 * Mutable holder for custom goods details; price stays a String, num an Int.
 */
package com.welvario.app.bean

class CustomGoods(
    var type:String,
    var goodsName:String,
    var customImg:String,
    var diamondsInfo:String,
    var ringsInfo:String,
    var price:String,
    var num:Int
    )
