/*
 * Builds one center-cropped ImageView per url when the pager asks for that page, and removes it
 * when the page is destroyed. The view itself is the page's key object, which isViewFromObject
 * compares by identity.
 */
package com.welvario.app.ui.adapter

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.viewpager.widget.PagerAdapter
import com.bumptech.glide.Glide

/**
 * The pictures of one row as pages; a tap on a picture goes to the [OnImageViewClickListener].
 */
class BannerAdapter(private val imgUrls: List<String>, private val listener: OnImageViewClickListener) : PagerAdapter() {

    interface OnImageViewClickListener {
        fun onImageClick(position: Int, imageView: ImageView?)
    }

    override fun getCount(): Int = imgUrls.size

    override fun isViewFromObject(view: View, `object`: Any): Boolean = view === `object`

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val imageView = ImageView(container.context)
        imageView.scaleType = ImageView.ScaleType.CENTER_CROP
        Glide.with(imageView).load(imgUrls[position]).into(imageView)
        // A tap reports the position the page was built for, together with that page's ImageView.
        imageView.setOnClickListener { listener.onImageClick(position, imageView) }
        container.addView(imageView)
        return imageView
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView(`object` as View)
    }
}
