/*
 * Describes one row for a multi-type list, where itemType selects the row kind. Every other field
 * has a default, so a header or footer row can be built from itemType alone.
 */
package com.welvario.app.bean

import com.chad.library.adapter.base.entity.MultiItemEntity
import java.util.ArrayList

class HomeRecommendBean(
    override var itemType: Int,
    // 喜爱的分类
    var type: Int = 0,
    var id: Int = 0,
    // 产品编码
    var goodsNo: String = "",
    // 产品名称
    var name: String = "",
    // 主图
    var mainImg: String = "",
    // 原价
    var originPrice: Double = 0.0,
    // 产品标签
    var goodsLabelPic: ArrayList<String> = arrayListOf(),
    // 产品标签
    var prodLabelPicList: ArrayList<ProdLabelPicList?> = arrayListOf(),
    // 价格
    var sellPrice: Double = 0.0,
    var picUrl: String = "",
    val prodSkuAttrMap : ArrayList<ProdSkuAttrMap> = ArrayList()
) : MultiItemEntity {
    /**
     * Values meant for itemType; the adapter picks each row's layout from them.
     */
    companion object {
        const val TYPE_ITEM = 0
        const val TYPE_HEADER = 1
        const val TYPE_FOOTER = 3
    }
}
