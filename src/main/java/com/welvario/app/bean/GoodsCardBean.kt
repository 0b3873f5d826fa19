/*
 * Holds five required, mutable strings describing one goods card.
 */
package com.welvario.app.bean

data class GoodsCardBean(
    var title: String,
    var desc: String,
    var note: String,
    var picture: String,
    var url: String
)
