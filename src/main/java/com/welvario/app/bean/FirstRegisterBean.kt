/*
 * Wraps a mutable HashMap from String keys to Long values, which has no default and must always be
 * supplied.
 */
package com.welvario.app.bean

import java.util.HashMap

data class FirstRegisterBean(var flag: HashMap<String, Long>)
