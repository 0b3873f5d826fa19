/*
 * Wraps one mutable string that the constructor requires, with no default.
 */
package com.welvario.app.bean

class ExtraInfo(
    var payStr: String
)
