/*
 * Holds a numeric customer service type together with its text description.
 */
package com.welvario.app.bean

data class CustomerServiceTypeBean(var type: Int, var typeDesc: String) {
}
