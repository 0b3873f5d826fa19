/*
 * Holds an attribute name next to one value's code and name, all strings.
 */
package com.welvario.app.bean

class AttrJsonArray(
        var attrValueCode: String,
        var attrName: String,
        var attrValueName: String
)
