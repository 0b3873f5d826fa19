/*
 * Four required mutable strings; plain class, so there is no generated equals or copy.
 */
package com.welvario.app.bean

class Expressschdule(
    var type: String,
    var frontImg: String,
    var time: String,
    var status: String
) {
}
