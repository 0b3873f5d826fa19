/*
 * A plain class, not a data class, so instances compare by identity, not by field values.
 */
package com.welvario.app.bean

class CollectionJsonArray(
    var label:String,
    var isBright:Boolean,
    var value:String
)
