/*
 * As a data class, equals, hashCode and copy use all four fields.
 */
package com.welvario.app.bean

data class OrderStatusItemBean(
 var icon:Int,
 var name:String,
 var newsNumber:Int,
 var haveNews:Boolean
)
