/*
 * Pairs a name with a single Int value rather than a list.
 */
package com.welvario.app.bean

class ParamQualityQuick(
    var name: String,
    var value: Int,
)
