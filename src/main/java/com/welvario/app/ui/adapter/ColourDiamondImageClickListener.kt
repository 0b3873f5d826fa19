/*
 * Opens an XPopup image viewer over the tapped banner image at its position. It passes itself to a
 * ColourDiamondSrcViewListener so the viewer can keep the view pager in step.
 */
package com.welvario.app.ui.adapter

import android.widget.ImageView
import androidx.viewpager.widget.ViewPager
import com.welvario.app.bean.RecommendBean
import com.lxj.xpopup.XPopup
import com.welvario.app.ui.fragment.mine.GlideImageLoader
import java.util.ArrayList

class ColourDiamondImageClickListener(private val adapter: ColourDiamondAdapter, private val item: RecommendBean, val viewpager: ViewPager):
    BannerAdapter.OnImageViewClickListener {
    override fun onImageClick(position: Int, imageView: ImageView?) {
        // The item's image list goes into a new List<Any>, the type asImageViewer takes.
        val imgUrls = ArrayList<Any>()
        imgUrls.addAll(item.imgList)
        // The save button is hidden, and GlideImageLoader loads the images.
        XPopup.Builder(adapter.context)
            .asImageViewer(imageView, position, imgUrls, ColourDiamondSrcViewListener(this), GlideImageLoader())
            .isShowSaveButton(false)
            .show()
    }
}
