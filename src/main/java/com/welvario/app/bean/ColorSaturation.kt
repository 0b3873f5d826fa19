/*
 * Mutable record of one color's tonal labels, resource id, name, position and percent; every field
 * has a default.
 */
package com.welvario.app.bean

data class ColorSaturation(var tonal:String = "",var tonalCN:String="", var subTonal:String = "",var YELLOW:String="",var subTonalCN:String="", var resId:String="",var name:String = "",var position:Int = 0,var percent:Int = 0)
