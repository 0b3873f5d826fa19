/*
 * Mutable holder for an integer id plus context, type, url and name strings.
 */
package com.welvario.app.bean

class LabelList(
    var id: Int,
    var context: String,
    var type: String,
    var url: String,
    var name: String
)
