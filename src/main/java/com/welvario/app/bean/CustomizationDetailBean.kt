/*
 * Holds one customization record as a Kotlin data class, so equality, hashCode, toString and copy
 * cover all twenty-one constructor properties; each property is a mutable, non-null var with no
 * default, so every value must be supplied when constructing it.
 */
package com.welvario.app.bean

import java.util.ArrayList

data class CustomizationDetailBean(var id: Int,
                                   var name: String,
                                   var diamondId: Int,
                                   var ringSkuId: Int,
                                   var isDiy: Boolean,
                                   var ringName: String,
                                   var diyImgs: ArrayList<String>,
									var diyVideo: String,
                                   var diyExtInfo: DiyExtInfo,
                                   var diyPrice: String,
                                   var combindPrice: String,
                                   var discountPrice: String,
                                   var status: Int,
                                   var extJson: ExtJson,
                                   var ctime: String,
                                   var mainImg: String,
                                   var diamond: Diamond,
                                   var ringInfo: RingInfo,
								   var isFailure: Boolean,
								   var isBounced: Boolean,
								   var type: Int
)
