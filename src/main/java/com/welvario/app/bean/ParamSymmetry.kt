/*
 * Mutable holder pairing a name with a list of string values.
 */
package com.welvario.app.bean

class ParamSymmetry(var name: String, var value: ArrayList<String>)
