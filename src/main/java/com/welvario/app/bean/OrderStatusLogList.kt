/*
 * One order status log entry; id, remark and ctime are all Strings.
 */
package com.welvario.app.bean

class OrderStatusLogList(
 var id:String,
var remark:String,
var ctime:String
)
