/*
 * Shows three welcome images in a ViewPager. Tapping an image moves to the next page. Tapping the
 * third image marks first launch as done and starts one-click login.
 */
package com.welvario.app.ui.activity

import android.os.Bundle
import androidx.viewpager.widget.ViewPager
import app.util.TheiaStorage
import app.util.hideSystemUi
import app.util.initOneClickLogin
import com.welvario.app.R
import com.welvario.app.base.BaseActivity
import com.welvario.app.base.BaseViewModel
import com.welvario.app.ui.adapter.GuideAdapter

class GuideActivity : BaseActivity<BaseViewModel>() {
    private var drawableList = arrayListOf<Int>()
    private lateinit var adapter: GuideAdapter
    private var currentPosition = 0

    override fun layoutId(): Int {
        // hideSystemUi runs every time layoutId is called, before the layout id is returned.
        hideSystemUi(this)
        return R.layout.activity_guide
    }

    /**
     * The init block runs at construction, so the list is filled before initView creates the
     * adapter.
     */
    init {
        with(drawableList) {
            add(R.mipmap.welcome_one)
            add(R.mipmap.welcome_two)
            add(R.mipmap.welcome_three)
        }
    }

    override fun initView(savedInstanceState: Bundle?) {
        adapter = GuideAdapter(this, drawableList)
        findViewById<ViewPager>(R.id.guide_viewpager).adapter = adapter
        findViewById<ViewPager>(R.id.guide_viewpager)
            .addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                override fun onPageScrollStateChanged(state: Int) {

                }

                override fun onPageScrolled(
                    position: Int,
                    positionOffset: Float,
                    positionOffsetPixels: Int
                ) {

                }

                override fun onPageSelected(position: Int) {
                    currentPosition = position
                }
            })
        adapter.setOnGuideImageClickListener(object : GuideAdapter.OnGuideImageClickListener {
            override fun onGuideImageClick(position: Int) {
                // Index 2 is the last of the three images. If images are added or removed, this
                // literal must change too.
                if (position == 2) {
                    TheiaStorage.setFirst(false)
                    initOneClickLogin(this@GuideActivity)
                } else if (position >= 0) {
                    // Position 0 goes to page 1 and position 1 goes to page 2, since (1+1)%3 = 2.
                    // Position 2 is handled above, so the modulo never wraps back to 0.
                    findViewById<ViewPager>(R.id.guide_viewpager).currentItem =
                        (position + 1) % drawableList.size
                }
            }
        })
    }
}
