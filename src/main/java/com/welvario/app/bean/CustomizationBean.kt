/*
 * Holds one customization record, tying diamond, ring and ring SKU ids to DIY media, prices and
 * nested ring and diamond details.
 */
package com.welvario.app.bean

data class CustomizationBean(
    var id: Int,
    var name : String,
    var diamondId:Int,
    var ringId:Int,
    var ringSkuId:Int,
    var type:Int,
    var isDiy:Boolean,
    var diyImgs:ArrayList<String>,
    var ringName:String,
    var diyVideo:String,
    var diyExtInfo: DiyExtInfo,
    var diyPrice:String,
    var combindPrice:String,
    var discountPrice:String,
    var status:Int,
    var extJson:ExtJson,
    var ctime:String,
    var mainImg:String,
    var ringInfo:RingInfo,
    var diamond:Diamond
) {
}
