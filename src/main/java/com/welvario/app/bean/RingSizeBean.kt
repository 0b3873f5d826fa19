/*
 * Data class pairing a size value with a size name, both strings.
 */
package com.welvario.app.bean

data class RingSizeBean(
        var sizeValue: String,
        var sizeName: String
)
