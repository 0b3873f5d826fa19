/*
 * Mutable data class for one category record; equality compares all eight fields.
 */
package com.welvario.app.bean

data class CategoryDetail(

    var id: Int,

    var parentId: Int,

    var name: String,

    var type: Int,

    var describle: String,

    var icon: String,

    var routeCode: Int,

    var routeUrl: String,


    )
