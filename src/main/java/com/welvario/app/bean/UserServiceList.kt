package com.welvario.app.bean

/**
 * Every field has a default, so this can be built with no arguments; a missing routeCode stays 0,
 * which matches none of the listed routes.
 */
class UserServiceList(
    var id: Int = 0,
    var icon: String = "",
    var title: String = "",
    var routeCode: Int = 0,//1 匠心之选，2 专属定制， 3 我要服务， 4 我要投诉， 5 质保中心
    var routeUrl: String = "",//O 配置了此地址资源，属于其他的地址
    var status: Int = 0,//0 禁用，1 启用
    var remark: String = "",
    var messageInfoNum: Int = 0,//未读消息数
    var count: Int = 0//维修歌带施工
)
