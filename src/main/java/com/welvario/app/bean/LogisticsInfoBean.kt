/*
 * Data class grouping goods info, logistics info and a mutable list of RemakeList entries.
 */
package com.welvario.app.bean

import java.util.ArrayList

data class LogisticsInfoBean(
    var goodsInfo: GoodsInfo, //商品信息
    var logisticsInfo: LogisticsInfo, //物流信息
    var remakeList: ArrayList<RemakeList>,//返厂维修列表

)
