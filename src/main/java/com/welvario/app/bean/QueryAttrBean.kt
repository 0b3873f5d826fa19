/*
 * Describes one category attribute, its sort key and value list.
 */
package com.welvario.app.bean

data class QueryAttrBean(
    var id: Int,
    var categoryId: Int,
    var attrName: String,
    var attrCode: String,
    var sort: Int,
    var attrValueList: ArrayList<AttrValue>,
)
