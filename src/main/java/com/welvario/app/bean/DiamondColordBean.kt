/*
 * Same shape as DiamondBean but listing DiamondColoredSearchBean; both counts default to zero.
 */
package com.welvario.app.bean

import java.util.ArrayList

data class DiamondColordBean(var list:ArrayList<DiamondColoredSearchBean>
                       , var spotCount:Int = 0
                       , var globalCount:Int = 0)
