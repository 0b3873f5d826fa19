/*
 * Paging state, defaulting to page 1 with 20 items per page.
 */
package com.welvario.app.bean

class PageInfo (
    var currentPage : Int = 1,
    var pageSize    : Int = 20
)
