package com.store.core.widget

import android.content.Context
import android.widget.Scroller
import androidx.viewpager.widget.ViewPager

/**
 * Makes a ViewPager turn its pages in a set time: attach puts this scroller in place of the
 * pager's own, and every scroll then lasts the duration given by setScrollDuration.
 */
class ViewPagerScroller(context: Context) : Scroller(context) {
    private var scrollDuration = 250

    fun setScrollDuration(duration: Int) {
        scrollDuration = duration
    }

    override fun startScroll(startX: Int, startY: Int, dx: Int, dy: Int, duration: Int) {
        super.startScroll(startX, startY, dx, dy, scrollDuration)
    }

    fun attach(viewPager: ViewPager) {
        val field = ViewPager::class.java.getDeclaredField("mScroller")
        field.isAccessible = true
        field.set(viewPager, this)
    }
}
