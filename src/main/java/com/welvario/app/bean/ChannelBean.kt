/*
 * Mutable data class pairing a channel type and name with a checked flag.
 */
package com.welvario.app.bean

data class ChannelBean(
    var channelType: String,
    var channelName: String,
    var itemCheck: Boolean,
) {

}
