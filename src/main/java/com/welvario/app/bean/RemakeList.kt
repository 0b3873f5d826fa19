/*
 * Groups SchduleList entries under one express status, with first and last flags.
 */
package com.welvario.app.bean

class RemakeList(
    var isFirst: Boolean,
    var isLast: Boolean,
    var expressStatus: String,
    var schduleList: ArrayList<SchduleList>
)
