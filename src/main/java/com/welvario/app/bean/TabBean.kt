package com.welvario.app.bean

/**
 * value has no default, so callers must always pass it, even null.
 */
data class TabBean(var id: Int = 0, var title: String = "", var value: Any?)
