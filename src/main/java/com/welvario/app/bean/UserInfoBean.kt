/*
 * Holds a user's profile with every field defaulted, so an empty instance can be built, and
 * flattens some of those fields into a string map through getMeiqiaInfo.
 */
package com.welvario.app.bean

data class UserInfoBean constructor(
        var id:Int=0,
        var lastLoginTime:String="",
        var diamondsDiscountRate:Double=0.0,
        var gender:Int=0,
        var salesId:Int=0,
        var birthday:String="",
        var userLevel:String="",
        var username:String="",
        var nickname:String="",
        var phone:String="",
        var icon:String="",
        var wechatAccount:String="",
        var integral:Int=0,
        var source:String="",
        var userServiceList:ArrayList<UserServiceList> = ArrayList(),
        var customerService:UserServiceList = UserServiceList()) {


    /**
     * Builds a new map on each call. The id is turned into text, userLevel goes under a non-ASCII
     * key, and empty fields still appear as empty strings.
     */
    fun getMeiqiaInfo(): HashMap<String,String>{
        val map = HashMap<String,String>()
        map["name"] = nickname
        map["avatar"] = icon
        map["tel"] = phone
        map["id"] = id.toString()
        map["用户等级"] = userLevel
        map["weixin"] = wechatAccount
        map["source"] = source
        return map
    }

}
