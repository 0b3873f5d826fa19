package com.welvario.app.bean

/**
 * There are no defaults, so all six non-null strings must be given at construction.
 */
class LogisticsInfo(
    var expressNo:String,//物流单号
    var expressType:String,//物流类型编码
    var expressName:String,//物流类型名称
    var expressLogo:String,//物流类型logo
    var logisticsStatus:String,//物流状态描述
    var logisticsType:String//物流轨迹
)
