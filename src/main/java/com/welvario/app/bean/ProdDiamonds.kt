/*
 * Holds one diamond record as a plain class with mutable properties and no default values, so
 * every field must be passed when constructing it; as it is not a data class, it gets no generated
 * equals, hashCode, toString or copy.
 */
package com.welvario.app.bean

import java.util.ArrayList

class ProdDiamonds(
    var id: Int,
    var fromApi: String,
    var channelNo: String,
    var shape: String,
    var shapeName: String,
    var weight: Double,
    var color: String,
    var clarity: String,
    var cutGrade: String,
    var polish: String,
    var symmetry: String,
    var fluorescenceIntensity: String,
    var measurements: String,
    var lab: String,
    var certificate: String,
    var country: String,
    var shade: String,
    var milky: String,
    var clean: String,
    var price: Double,
    var certificateLink: String,
    var certificateOssLink: String,
    var imageLink: String,
    var imageOssLink: String,
    var videoLink: String,
    var videoOssLink: String,
    var thumbnailImg: String,
    var imageDown: Boolean,
    var videoDown: Boolean,
    var certDown: Boolean,
    var isSold: Boolean,
    var isSale: Boolean,
    var isAtSold: Boolean,
    var sellPrice: Double,
    var memberPrice: Double,
    var isFavorite: Boolean,
    var favoriteId: Int,
    var jsonArray: ArrayList<CollectionJsonArray>
)
