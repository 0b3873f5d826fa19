/*
 * Pairs an integer type with a URL string.
 */
package com.welvario.app.bean

class DetailBannerBean {
    var type: Int = 0
    var url: String

    /**
     * Because the defaulted type parameter comes first, a caller omitting it must pass url by
     * name.
     */
    constructor(type: Int=0, url: String) {
        this.type = type
        this.url = url
    }
}
