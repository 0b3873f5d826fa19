/*
 * Plain class holding a carat string and three image strings; equality is identity-based.
 */
package com.welvario.app.bean

class RingImgBean(var diamondsCarat: String,
                  var frontImg: String,
                  var handPartImg: String,
                  var handWholeImg: String)
