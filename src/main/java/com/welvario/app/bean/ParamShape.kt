/*
 * Mutable holder pairing a name with picture and value strings.
 */
package com.welvario.app.bean

class ParamShape(var name: String, var pic: String, var value: String)
