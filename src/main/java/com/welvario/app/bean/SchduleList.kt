/*
 * Mutable holder of two Boolean flags and three required String fields.
 */
package com.welvario.app.bean

class SchduleList(var isFirst: Boolean, var isSubFirst: Boolean, var type: String, var time: String, var status: String)
