package com.welvario.app.ui.fragment.home

import android.view.ViewGroup

import androidx.viewpager2.widget.ViewPager2

import com.welvario.app.R

/**
 * 更新ViewPager布局参数的Runnable类
 */
class ViewPagerLayoutParamsUpdater(
    private val params: ViewGroup.LayoutParams,
    private val fragment: ColoredDiamondDetailFragment
) : Runnable {

    /**
     * This may run after the fragment's view is gone, in which case there is nothing
     * to update.
     */
    override fun run() {
        val view = fragment.view ?: return
        val viewPager = view.findViewById<ViewPager2>(R.id.viewPager)
        viewPager.layoutParams = params
    }
}
