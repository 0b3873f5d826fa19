/*
 * Mutable holder for a label string, a brightness flag and a value string.
 */
package com.welvario.app.bean

class JsonArray(
    var label: String,
    var isBright: Boolean,
    var value: String
)
