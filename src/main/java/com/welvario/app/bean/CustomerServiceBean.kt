/*
 * Holds one record with an embedded Order; times are kept as Strings, and the data-class equals,
 * hashCode and copy use all sixteen properties.
 */
package com.welvario.app.bean

data class CustomerServiceBean(
    var orderId:Long,
    var type:Int,
    var needPayAmount:Double,
    var status:Int,
    var sendOutExpressNo:String,
    var sendBackExpressNo:String,
    var oasNo:String,
    var typeDesc:String,
    var desc:String,
    var ctime:String,
    var mtime:String,
    var muserId:Int,
    var finishTime:String,
    var cancelTime:String,
    var clientSendOutTime:String,
    var order:Order
    )
