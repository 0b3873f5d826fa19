/*
 * Pairs a type string and picture URL with recommended product rows.
 */
package com.welvario.app.bean

class HomeRecommendData (
    var type : String = "",
    var picUrl : String = "",
    var prodFrontResponse: List<HomeRecommendBean>
)
