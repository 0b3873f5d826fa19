/*
 * Wraps a DiamondSearchBean list with spot and global counts, both defaulting to zero.
 */
package com.welvario.app.bean

import java.util.ArrayList

data class DiamondBean(var list:ArrayList<DiamondSearchBean>
                       , var spotCount:Int = 0
                       , var globalCount:Int = 0)
