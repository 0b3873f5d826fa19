/*
 * Bundles request parameters, a user id defaulting to 0, and paging; data-class equality follows
 * the map's current entries.
 */
package com.welvario.app.bean

data class PageLoadingBean(
    val requestData   : HashMap<String, Any>,
    var userId        : Int = 0,
    val page          : PageInfo
)
