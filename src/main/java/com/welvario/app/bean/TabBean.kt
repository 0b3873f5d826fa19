package com.welvario.app.bean

import java.io.Serializable

/**
 * value has no default, so callers must always pass it, even null. A 4C page keeps its tab in its
 * arguments, so the value must be serializable too.
 */
data class TabBean(var id: Int = 0, var title: String = "", var value: Any?) : Serializable
