/*
 * Data class pairing a shape code with a shape name; equality compares both.
 */
package com.welvario.app.bean

data class RingShapeBean(var shapeCode: String,/*分类代码*/
                         var shapeName: String/*分类名称*/)
