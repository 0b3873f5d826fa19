/*
 * Mutable data class for one collection entry; prodDiamonds and colorDiamonds share the
 * ProdDiamonds type, and equality compares all fifteen fields.
 */
package com.welvario.app.bean

data class CollectionBean
(var id : Int,
var userId : Int,
var prodType : Int,
var prodId : Int,
var ctime : String,
var prodDiamonds : ProdDiamonds,
var colorDiamonds : ProdDiamonds,
var prod : Prod,
var price : Double,
var name : String,
var categoryType : Int,
var routeCode : Int,
var isCompare:Boolean,
var isFailure:Boolean,
var cutPrice:Double
)
