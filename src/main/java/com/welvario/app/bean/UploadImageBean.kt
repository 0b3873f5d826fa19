/*
 * Mutable data class grouping three strings: src, thumb and type.
 */
package com.welvario.app.bean

data class UploadImageBean(
    var src: String,
    var thumb: String,
    var type: String,
)
