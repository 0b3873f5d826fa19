/*
 * Titled item with resource id and shown flag, constructible without arguments through defaults.
 */
package com.welvario.app.bean

data class BubbleBean (var itemTitle:String = "",var resId:Int = 0,var isShow:Boolean = false)
