/*
 * Holds four text fields, each with a default, so any subset may be passed by name.
 */
package com.welvario.app.bean

data class DIYBean(var font:String="",var content:String="",var name:String="",var remark:String="")
