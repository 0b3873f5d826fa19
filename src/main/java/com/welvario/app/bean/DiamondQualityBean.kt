/*
 * Pairs a name with a selection flag, defaulting to empty and false.
 */
package com.welvario.app.bean

data class DiamondQualityBean(var name: String = "", var isSelect: Boolean = false)
