/*
 * An AppCompatImageView whose setRoundCorner passes the radius to RoundCornerHelper only on
 * Lollipop or newer; on older versions the call does nothing.
 */
package com.welvario.app.view

import android.content.Context
import android.os.Build
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatImageView

import app.ui.base.widget.RoundCornerHelper

import kotlin.jvm.JvmOverloads

class CornerImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : AppCompatImageView(context, attrs, defStyle) {


    fun setRoundCorner(radius: Int) {
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
            RoundCornerHelper(this).applyRoundCorner(radius)
        }
    }

}
