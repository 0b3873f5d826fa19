/*
 * Holds one attribute of a category with its mutable list of AttrValueList entries; required and
 * sort are plain strings.
 */
package com.welvario.app.bean

import java.util.ArrayList

class AttrItemList(
        var id: Int,
        var categoryId: Int,
        var attrName: String,
        var required: String,
        var operateTime: String,
        var operateName: String,
        var sort: String,
        var attrValueList: ArrayList<AttrValueList>
)
