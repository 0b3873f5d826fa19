/*
 * Notification fields (message id, title, body, two links), each defaulting to an empty string.
 */
package com.welvario.app.bean

class NotifyBean(
    var extUrl: String = "",
    var msgId: String = "",
    var title: String = "",
    var body: String = "",
    var h5Url: String = ""
) {
}
