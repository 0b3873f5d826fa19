/*
 * Data class whose url and isVideo both default, allowing ShowImageBean().
 */
package com.welvario.app.bean

data class ShowImageBean(var url: String = "", var isVideo: Boolean = false)
