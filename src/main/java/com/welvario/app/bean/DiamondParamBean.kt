/*
 * Groups seven option lists with a loading GIF string and clerk info; nothing has a default.
 */
package com.welvario.app.bean

/**
 * As a data class, equals compares list contents, while copy reuses the same ArrayList instances.
 */
data class DiamondParamBean(
    var paramShape: ArrayList<ParamShape>,
    var paramCustomizedColor: ArrayList<ParamCustomizedColor>,
    var paramCustomizedClarity: ArrayList<ParamCustomizedClarity>,
    var paramQualityQuick: ArrayList<ParamQualityQuick>,
    var paramCut: ArrayList<ParamCut>,
    var paramPolish: ArrayList<ParamPolish>,
    var paramSymmetry: ArrayList<ParamSymmetry>,
    var loadingGif: String,
    var salesClerkInfo: SalesClerkInfoResponse

)
