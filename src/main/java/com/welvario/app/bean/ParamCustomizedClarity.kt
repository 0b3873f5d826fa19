/*
 * Pairs a name with a mutable list of string values.
 */
package com.welvario.app.bean

class ParamCustomizedClarity(
    var name: String,
    var value: ArrayList<String>,
)
