/*
 * Paging fields; all are fixed at zero here.
 */
package com.welvario.app.base

class PageData {
    val count=0
    val currentPage = 0
    val index = 0
    val pageSize = 0
    val pages = 0
}
