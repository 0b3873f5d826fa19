/*
 * Goods line with name, image, String price, Int quantity and info text.
 */
package com.welvario.app.bean

class Ordinary(
    var goodsName   : String,
    var img         : String,
    var price       : String,
    var num         : Int,
    var info        : String,
)
