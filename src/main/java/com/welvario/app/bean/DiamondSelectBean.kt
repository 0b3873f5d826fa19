/*
 * Attribute with id, code, name and values; plain class, so equality is by reference.
 */
package com.welvario.app.bean

class DiamondSelectBean(
    var id: Int,
    var attrCode: String,
    var attrName: String,
    var attrValueList: ArrayList<SelectBean>
) {
}
