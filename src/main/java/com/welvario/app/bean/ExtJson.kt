/*
 * Holds four mutable text values, all required when constructing.
 */
package com.welvario.app.bean

class ExtJson(
    var shapeName: String,

    var shape: String,

    var ringSize: String,

    var metal: String
)
