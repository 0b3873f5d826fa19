/*
 * Holds one value with its attribute's name and code, plus a mutable selection flag.
 */
package com.welvario.app.bean

class AttrValue(
        var code: String,
        var value: String,
        var attrName: String,
        var attrCode: String,
        var isSelect: Boolean
)
