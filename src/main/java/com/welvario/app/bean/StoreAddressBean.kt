/*
 * Holds a single store address as one mutable string field.
 */
package com.welvario.app.bean

data class StoreAddressBean(
        var storeAddress: String
)
