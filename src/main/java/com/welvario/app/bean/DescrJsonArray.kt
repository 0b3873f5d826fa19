/*
 * Pairs a string label with a value of any non-null type.
 */
package com.welvario.app.bean

class DescrJsonArray {
    var label: String
    var value: Any

    constructor(label: String, value: Any) {
        this.label = label
        this.value = value
    }


}
