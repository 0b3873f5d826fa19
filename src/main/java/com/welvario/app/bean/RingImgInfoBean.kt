/*
 * Groups a SKU id and shape with its RingImgBean list and RingVideoJson.
 */
package com.welvario.app.bean

class RingImgInfoBean(var skuId: Int,
                      var diamondsShape: String,
                      var ringImgList: ArrayList<RingImgBean>,
                      var ringVideoJson: RingVideoJson)
