/*
 * Three required mutable strings; plain class, so equality is by reference.
 */
package com.welvario.app.bean

class DiyExtInfo(var font: String, var diyContent: String, var remark: String) {
}
