/*
 * Binds each RecommendBean row of a load-more list: name, like count and heart, the expandable
 * story, a picture pager with dots, and the like area. Rows are recycled, so convert rebuilds the
 * dots and pager on every bind.
 */
package com.welvario.app.ui.adapter

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.viewpager.widget.ViewPager
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.welvario.app.R
import com.welvario.app.bean.RecommendBean
import com.welvario.app.view.ShowAllTextView

/**
 * 稀有钻石鉴赏: a row per diamond with its pictures (paged, with dots), its story, likes and the
 * inquiry button (a child click).
 */
class ColourDiamondAdapter(layoutResId: Int) : BaseQuickAdapter<RecommendBean, BaseViewHolder>(layoutResId),
    LoadMoreModule {

    interface OnPraiseClickListener {
        fun onPraiseClick(bean: RecommendBean, i: Int)
    }

    private var onPraiseClickListener: OnPraiseClickListener? = null

    init {
        // Registers the inquiry button so its taps reach the adapter's child-click listener.
        addChildClickViewIds(R.id.iv_click_inquiry)
    }

    fun setOnPraiseClickListener(listener: OnPraiseClickListener) {
        onPraiseClickListener = listener
    }

    override fun convert(holder: BaseViewHolder, item: RecommendBean) {
        holder.setText(R.id.tv_name, item.name)
            .setText(R.id.zan_count, item.zanCount.toString())
            // iv_praise is the not-liked heart laid over the liked one
            .setGone(R.id.iv_praise, item.isZan)
        val content = holder.getView<ShowAllTextView>(R.id.tv_describe)
        content.setShowAllText(item.content, ColourDiamondClickListener(content, item))

        val dots = holder.getView<LinearLayout>(R.id.ll_dot)
        // A recycled row still holds the previous item's dots. They are cleared before one dot per
        // picture is added, with the first shown as the current one.
        dots.removeAllViews()
        item.imgList.indices.forEach {
            dots.addView(ImageView(context).apply {
                setImageResource(if (it == 0) R.drawable.radiu_black else R.drawable.radiu_gray)
                setPadding(6, 0, 6, 0)
            })
        }
        val viewPager = holder.getView<ViewPager>(R.id.vp_images)
        // Listeners from the row's previous item are removed first, so each rebind leaves a single
        // page listener updating these dots.
        viewPager.clearOnPageChangeListeners()
        viewPager.adapter = BannerAdapter(item.imgList, ColourDiamondImageClickListener(this, item, viewPager))
        viewPager.addOnPageChangeListener(ColourDiamondPageChangeListener(dots, 0))

        holder.getView<View>(R.id.ll_praise).setOnClickListener {
            // The index is looked up when the tap happens, so it stays correct after rows above
            // this one are added or removed.
            onPraiseClickListener?.onPraiseClick(item, getItemPosition(item))
        }
    }
}
