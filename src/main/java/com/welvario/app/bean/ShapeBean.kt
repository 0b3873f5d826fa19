/*
 * Data class holding two String-keyed HashMaps; equality compares both maps' contents.
 */
package com.welvario.app.bean

data class ShapeBean(var shapeCaratMap: HashMap<String,ArrayList<String>>, var shapeNameMap: HashMap<String, String>)
