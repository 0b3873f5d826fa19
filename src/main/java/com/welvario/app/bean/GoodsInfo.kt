/*
 * Holds a goods type, a goods count kept as text, one CustomGoods and a list of Ordinary, all set
 * through the single constructor.
 */
package com.welvario.app.bean

import java.util.ArrayList

class GoodsInfo {
    var type : String = ""
    var goodsNum : String = ""
    /**
     * Never left unset, because the only constructor assigns it.
     */
    lateinit var customGoods : CustomGoods
    lateinit var ordinary : ArrayList<Ordinary>

    constructor(
        type : String,
        goodsNum : String,
        customGoods: CustomGoods,
        ordinary: ArrayList<Ordinary>
    ){
        this.type = type
        this.customGoods = customGoods
        this.ordinary = ordinary
        this.goodsNum = goodsNum
    }
}
