package com.welvario.app.bean

/**
 * No defaults, so all five fields are required; equality compares every field.
 */
data class OptionsCategoryBean(
    var id: Int,//分类id
    var category: String,//分类名称
    var status: Int,//状态
    var ctime: String,//录入时间
    var mtime: String//更新时间
) {
}
