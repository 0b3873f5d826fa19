/*
 * Holds the cart total and discount amount, both kept as strings.
 */
package com.welvario.app.bean

data class CartPriceBean(var shoppingCartAmount: String, var shoppingCartDiscountAmount: String)
