/*
 * Mutable holder of two Double prices, each defaulting to zero.
 */
package com.welvario.app.bean

class SkuFrontResponse(var originPrice:Double = 0.00,
                       var sellPrice:Double = 0.00){

}
