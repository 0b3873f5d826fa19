/*
 * Pairs a type string with a path; only type has a default.
 */
package com.welvario.app.bean

class DetailBannerNewBean(var type: String = "",
                          var path: String)
