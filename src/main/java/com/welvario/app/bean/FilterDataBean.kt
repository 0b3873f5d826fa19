/*
 * Collects filter choices as strings plus three flags, all defaulted so a no-argument instance
 * works.
 */
package com.welvario.app.bean

/**
 * As a data class it gets equals and copy over every field; by default isNomilk starts true and
 * the other flags false.
 */
data class FilterDataBean(
    var paramShape: String = "",
    var paramColor: String = "",
    var paramColorDiamond: String = "",
    var paramColorRange: String = "",
    var paramClarity: String = "",
    var paramKeyboard: String = "",
    var paramCut: String = "",
    var paramPolish: String = "",
    var paramSymmetry: String = "",
    var paramFluorescence: String = "",
    var price: String = "",
    var carat: String = "",
    var gia: String = "",
    var isNomilk: Boolean = true,
    var isClean: Boolean = false,
    var pic: Boolean = false
)
