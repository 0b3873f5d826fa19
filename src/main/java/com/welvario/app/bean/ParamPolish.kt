/*
 * Name plus a list of string values, shaped like its sibling classes.
 */
package com.welvario.app.bean

class ParamPolish(
    var name: String,
    var value: ArrayList<String>,
)
