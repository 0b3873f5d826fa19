/*
 * Data class carrying only oasNo, so equality, hashing and copy all rest on that one string.
 */
package com.welvario.app.bean

data class ApplyServiceBean (var oasNo:String)
