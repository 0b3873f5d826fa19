/*
 * Describes one service entry; as a plain class it gets no generated equals or copy, and id
 * defaults to -1.
 */
package com.welvario.app.bean

class UserService constructor(
        var id:Int=-1,
        var icon:String="",
        var title:String="",
        var tag:Int=0,
        var routeCode:Int=0,
        var routeUrl:String="",
        var status:Int=0,
        var messageInfoNum:Int=0,
        var remark:String=""
)
