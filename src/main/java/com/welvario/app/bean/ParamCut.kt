/*
 * Name plus a list of string values, shaped like its sibling classes.
 */
package com.welvario.app.bean

class ParamCut(
    var name: String,
    var value: ArrayList<String>,
)
