/*
 * Data class for one banner; equality and copy cover all nine fields, with both times kept as
 * unparsed strings.
 */
package com.welvario.app.bean

data class BannerBean(
        var positionId: Int,
        var code:String,
        var name:String,
        var image:String,
        var cotentText:String,
        var stime:String,
        var endTime:String,
        var jumpUrl:String,
        var routeCode:String
)
