/*
 * Wraps one mutable on/off flag in a data class.
 */
package com.welvario.app.bean

data class SwitchBean(
        var isOpen: Boolean
)
