/*
 * Mutable payment result whose fields default to an empty string and null, so it can be built with
 * no arguments.
 */
package com.welvario.app.bean

class PayResultBean(
    var orderPayDoc: String = "",
    var orderWindow: OrderWindow? = null,

    )
