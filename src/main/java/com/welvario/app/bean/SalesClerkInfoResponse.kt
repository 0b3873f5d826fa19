/*
 * Mutable holder for an Int id plus seven non-null String fields, all required when constructed.
 */
package com.welvario.app.bean

class SalesClerkInfoResponse(var id: Int, var salesName: String,
                             var phone: String, var wechatAccount: String,
                             var icon: String, var introduce: String,
                             var meiqiaId: String, var qrcodeImg: String)
