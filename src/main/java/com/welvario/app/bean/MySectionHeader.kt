/*
 * Data class for a section header's title and its isShowSecond flag.
 */
package com.welvario.app.bean

data class MySectionHeader(
    var title: String,
    var isShowSecond:Boolean
)
