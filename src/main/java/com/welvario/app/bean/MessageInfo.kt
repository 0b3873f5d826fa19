/*
 * Mutable holder for a route code, a route URL and a message count.
 */
package com.welvario.app.bean

class MessageInfo(
    var routeCode: Int,
    var routeUrl: String,
    var messageNum: Int
)
