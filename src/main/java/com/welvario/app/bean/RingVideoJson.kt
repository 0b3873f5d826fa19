/*
 * Plain class wrapping one video URL string, referenced from RingImgInfoBean.
 */
package com.welvario.app.bean

class RingVideoJson(var videoUrl: String)
