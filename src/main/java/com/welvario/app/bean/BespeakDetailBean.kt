/*
 * Holds one appointment record: product, store address, date and time slot, contact details,
 * status and refusal reason.
 */
package com.welvario.app.bean

data class BespeakDetailBean(var prodId: Int,var prodInfo: RecommendBean,var storeAddress: String,var appointmentDate: String,var appointmentTimePart: String,var userName:String,
                             var phone: String,var userContent: String,var status: String,var refuseReason: String)
