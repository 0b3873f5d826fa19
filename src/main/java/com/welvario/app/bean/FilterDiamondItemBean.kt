/*
 * Mutable holder for one diamond filter option, with title, resId, selection flag, id and a value
 * string.
 */
package com.welvario.app.bean

data class FilterDiamondItemBean(var itemTitle: String = "",
                                 var resId: Int = 0,
                                 var isSelect: Boolean = false,
                                 var id: Int = 0,
                                 var value: String = "")//实际值
