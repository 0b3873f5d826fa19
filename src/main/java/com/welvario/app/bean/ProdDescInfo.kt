/*
 * Groups a title with a java.util.ArrayList of description entries.
 */
package com.welvario.app.bean

import java.util.ArrayList

class ProdDescInfo(
    var title: String,
    var info: ArrayList<DescrJsonArray>
)
