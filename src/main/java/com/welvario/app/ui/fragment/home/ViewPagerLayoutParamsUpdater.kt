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
     * This may run after the fragment's view is gone, in which case requireView() throws
     * IllegalStateException.
     */
    override fun run() {
        val viewPager = fragment.requireView().findViewById<ViewPager2>(R.id.viewPager)
        viewPager.layoutParams = params
    }
}
