/*
 * Supplies ViewPager pages, one stretched ImageView per drawable resource id in list, and reports
 * taps with the page position to a registered listener. Each page view is created in
 * instantiateItem and added to the container. It is returned as its own key, which
 * isViewFromObject matches by identity and destroyItem removes again.
 */
package com.welvario.app.ui.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.viewpager.widget.PagerAdapter

import com.growingio.android.sdk.instrumentation.Instrumented

class GuideAdapter(private val context: Context, private val list: List<Int>) : PagerAdapter() {
    /**
     * Must be assigned through setOnGuideImageClickListener before a page is tapped, since reading
     * an unassigned lateinit property throws.
     */
    private lateinit var onGuideImageClickListener: OnGuideImageClickListener

    override fun destroyItem(container: ViewGroup, position: Int, any: Any) {
        container.removeView(any as View)
    }

    override fun getCount(): Int {
        return list.size
    }


    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val imageView = ImageView(context)
        imageView.scaleType = ImageView.ScaleType.FIT_XY;
        imageView.setImageResource(list[position])
        imageView.setOnClickListener(object : View.OnClickListener {
            @Instrumented
            override fun onClick(view: View?) {
                if (onGuideImageClickListener != null) {
                    onGuideImageClickListener.onGuideImageClick(position)
                }
            }
        })
        container.addView(imageView)
        return imageView
    }

    fun setOnGuideImageClickListener(onGuideImageClickListener: OnGuideImageClickListener) {
        this.onGuideImageClickListener = onGuideImageClickListener
    }

    override fun isViewFromObject(any: View, obj: Any): Boolean {
        return any === obj
    }

    interface OnGuideImageClickListener {
        fun onGuideImageClick(position: Int)
    }
}
