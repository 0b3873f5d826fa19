package com.welvario.app.bean

import d.c.a.d.a.z.a

/**
 * `object` needs backquotes because it is a Kotlin keyword; its type is Any.
 */
class MySection(private val isHeader: Boolean, val `object`: Any) : a() {
    override fun isHeader(): Boolean {
        return isHeader
    }
}
