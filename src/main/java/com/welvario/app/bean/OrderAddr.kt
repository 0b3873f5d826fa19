/*
 * Order address: receiver, phone, detail line, and province, city and area each as a Long id plus
 * name.
 */
package com.welvario.app.bean

class OrderAddr(
    var receiverName: String,
    var phoneNum: String,
    var provinceId: Long,
    var provinceName: String,
    var cityId: Long,
    var cityName: String,
    var areaId: Long,
    var areaName: String,
    var addrDetail: String
) {
}
