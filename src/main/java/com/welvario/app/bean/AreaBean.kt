/*
 * Data class tying an area's id and name to a parent id and level.
 */
package com.welvario.app.bean

data class AreaBean(
        var areaId:Long,
        var areaName:String,
        var parentId:Long,
        var level:Int
)
