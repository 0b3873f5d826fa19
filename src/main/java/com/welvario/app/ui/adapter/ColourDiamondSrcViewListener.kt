/*
 * As the popup viewer pages, moves the linked view pager to the same page without animation and
 * gives the viewer the pager's child at that index as its source view.
 */
package com.welvario.app.ui.adapter

import android.widget.ImageView
import com.lxj.xpopup.core.ImageViewerPopupView
import com.lxj.xpopup.interfaces.OnSrcViewUpdateListener

class ColourDiamondSrcViewListener constructor(private val clickListener: ColourDiamondImageClickListener): OnSrcViewUpdateListener {

    override fun onSrcViewUpdate(popupView: ImageViewerPopupView, position: Int) {
        clickListener.viewpager.setCurrentItem(position, false)
        // The nullable cast gives null when there is no child at that index, but throws if the
        // child is not an ImageView.
        val children: ImageView? = clickListener.viewpager.getChildAt(position) as ImageView?
        popupView.updateSrcView(children)
    }

}
