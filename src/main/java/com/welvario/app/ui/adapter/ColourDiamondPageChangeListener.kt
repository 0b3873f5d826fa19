/*
 * Moves the highlight among a LinearLayout of ImageView dots as pages are selected, remembering
 * the last selected position between calls.
 */
package com.welvario.app.ui.adapter

import android.widget.ImageView
import android.widget.LinearLayout
import androidx.viewpager.widget.ViewPager
import com.welvario.app.R

class ColourDiamondPageChangeListener constructor(private val mDot: LinearLayout, private var oldEventPosition: Int): ViewPager.OnPageChangeListener {

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

    override fun onPageSelected(position: Int) {
        val oldDot = mDot.getChildAt(oldEventPosition)
        val nowDot = mDot.getChildAt(position)
        // If either index has no dot, such as when there are more pages than dots, nothing changes
        // and the old position is kept.
        if (oldDot == null || nowDot == null){
            return
        }
        oldDot as ImageView
        nowDot as ImageView
        oldDot.setImageResource(R.drawable.radiu_gray)
        nowDot.setImageResource(R.drawable.radiu_black)
        // Stored so the next selection can reset this dot.
        oldEventPosition = position
    }

    override fun onPageScrollStateChanged(state: Int) {}

}
