/*
 * Carries one product model selection: ids, main diamond shape, preview image and three optional
 * detail lists that stay null until set.
 */
package com.welvario.app.bean

class WearModelBean(
    var prodId: Int = 0, //产品id
    var skuId: Int = 0, //产品型号id
    var diamondsShape: String = "",//主钻形状
    var previewImg: String = "",//预览图
    var attrItemDetail: List<DiamondSelectBean>? = null,
    var shapeCarat: List<String>? = null,//规格
    var ringImgList: List<RingImgBean>? = null
)
