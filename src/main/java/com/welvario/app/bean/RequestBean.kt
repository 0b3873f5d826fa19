/*
 * Wraps one string-keyed HashMap; data-class equality compares the map's entries.
 */
package com.welvario.app.bean

data class RequestBean(val requestData: HashMap<String, Any>)
