/*
 * Holds one withdrawal record: user and account ids, status, transfer and record times, and the
 * amount.
 */
package com.welvario.app.bean

data class WithdrawDetailBean(
    var id:Long,
    var userId:Long,
    var accountId:Long,
    var status:Int,
    var transferTime:String,
    var ctime:String,
    var mtime:String,
    var amount:Double
)
