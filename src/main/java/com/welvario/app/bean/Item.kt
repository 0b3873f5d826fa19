/*
 * Pairs a site string with its list of banner beans.
 */
package com.welvario.app.bean

class Item(
    var site: String,
    var adInfoResponse: List<BannerBean>
)
