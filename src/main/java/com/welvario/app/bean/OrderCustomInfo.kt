/*
 * Carries one customization record for an order, with nested DiyExtInfo, ExtJson and
 * DiamondSearchBean objects and lists of image strings.
 */
package com.welvario.app.bean

import java.util.ArrayList

/**
 * Every parameter is non-null with no default, so callers must supply all fourteen values.
 */
class OrderCustomInfo(
    var id:Int,
     var isDiy:Boolean,
     var customName:String,
     var diyExtInfo:DiyExtInfo,
     var diyImgs:ArrayList<String>,
     var diyVedio:String,
     var status:String,
     var finishProdDrawing:ArrayList<String>,
     var desginDrawing:ArrayList<String>,
     var finishProdVideo:String,
     var extJson:ExtJson,
     var mainImg:String,
     var diamondsResponse:DiamondSearchBean,
     var sumPrice:String,
)
