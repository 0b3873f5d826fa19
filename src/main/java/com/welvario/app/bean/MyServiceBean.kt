/*
 * Holds a service entry's picture, route, title and UserService list; shareUrl is nullable and
 * must always be passed.
 */
package com.welvario.app.bean

data class MyServiceBean(
    var picUrl: String = "",
    var routeCode: String = "",
    var routeUrl: String = "",
    var title: String = "",
    var userServiceResponseList: ArrayList<UserService> = arrayListOf(),
    var shareUrl: String?
) {
}
