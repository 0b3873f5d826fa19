/*
 * User postal address with receiver contact details, province, city and area ids and names, and
 * default and deleted flags.
 */
package com.welvario.app.bean

import android.os.Parcelable

import kotlinx.android.parcel.Parcelize

/**
 * Parcelize generates the Parcelable code from the constructor properties, so instances can pass
 * through Bundles and Intents.
 */
@Parcelize
data class AddressBean(
    var id: Int,
    var userId: Int,
    var receiverName: String,
    var phoneNum: String,
    var isDefault: Boolean,
    var postCode: String,
    var provinceId: Long,
    var provinceName: String,
    var cityId: Long,
    var cityName: String,
    var areaId: Long,
    var areaName: String,
    var addrDetail: String,
    var isDelete: Boolean,
    var ctime:String,
    var mtime:String

) : Parcelable
