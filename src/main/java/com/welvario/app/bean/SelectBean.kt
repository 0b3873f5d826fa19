/*
 * All six fields have defaults, so a no-argument SelectBean() call compiles.
 */
package com.welvario.app.bean

class SelectBean(var select: Boolean = false, var value: String = "",var id:Int = 0,var code:String = "", var headerValue:String = "",var headerCode:String = "")
