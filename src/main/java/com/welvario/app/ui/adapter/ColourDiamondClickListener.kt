/*
 * When clicked, puts the item's content into the ShowAllTextView, replacing any shorter text.
 */
package com.welvario.app.ui.adapter

import android.view.View
import com.welvario.app.bean.RecommendBean
import com.welvario.app.view.ShowAllTextView
import app.widget.ClickHelper

class ColourDiamondClickListener(private val mContent: ShowAllTextView, private val item: RecommendBean) : ClickHelper.Listener{
    override fun onClick(v: View?) {
        mContent.text = item.content
    }

}
