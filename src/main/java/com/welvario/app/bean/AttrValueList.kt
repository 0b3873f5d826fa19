/*
 * Holds one value's numeric id, code and text; AttrItemList keeps a list of these.
 */
package com.welvario.app.bean

class AttrValueList(
        var id: Int,
        var code: String,
        var value: String
)
