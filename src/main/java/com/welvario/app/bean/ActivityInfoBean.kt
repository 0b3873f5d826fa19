/*
 * Plain, mutable activity record; every field defaults to an empty string, so a no-argument
 * constructor exists.
 */
package com.welvario.app.bean

class ActivityInfoBean(
    var activityId: String="",
    var routeCode: String="",
    var jumpUrl: String="",
    var imageAndroid: String="",
    var activityName: String=""
)
