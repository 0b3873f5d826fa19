/*
 * Holds a selectable, titled section with routing fields, a sort order and a mutable list of
 * RecommendBean items.
 */
package com.welvario.app.bean

import java.util.ArrayList

data class SubjectGoodsBean(
        var id: Long,
        var isSelect: Boolean,
        var homeSiteId: Long,
        var title: String,
        var categoryId: Long,
        var routeCode: Int,
        var routeUrl: String,
        var sort: Int,
        var prodFrontResponse: ArrayList<RecommendBean>
)
