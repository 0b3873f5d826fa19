/*
 * All three properties have defaults, so a no-argument constructor exists.
 */
package com.welvario.app.bean

class ProdLabelPicList(
    var labelUrl: String = "",
    var redirectUrl: String = "",
    var clientCode: String = ""
)
