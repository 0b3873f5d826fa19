/*
 * Holds order counts by status plus the latest delivery order; every field must be supplied.
 */
package com.welvario.app.bean

data class UserOrderBean constructor(
        var toPayORderNum:Int,
        var toDeliveryNum:Int,
        var toReceivedNum:Int,
        var doingAfterServiceNum:Int,
        var recentlyDeliveryOrder:RecentlyDeliveryOrder
)
