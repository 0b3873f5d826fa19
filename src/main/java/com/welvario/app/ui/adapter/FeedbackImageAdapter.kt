/*
 * Binds a grid of feedback attachments, each cell a square a quarter of the screen wide. A normal
 * item loads its url with 8-pixel rounded corners and shows a close icon, plus a play badge when
 * it is a video. The upload placeholder item shows a fixed picture with neither icon. Taps on the
 * close icon reach the adapter's child-click listener.
 */
package com.welvario.app.ui.adapter

import android.view.View
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.welvario.app.R
import com.welvario.app.bean.ShowImageBean

import com.chad.library.adapter.base.module.LoadMoreModule

import app.util.ScreenUtils

class FeedbackImageAdapter(layoutResId: Int) : BaseQuickAdapter<ShowImageBean, BaseViewHolder>(layoutResId),
    LoadMoreModule {

    private var itemWidth: Int = 0

    init {
        // Without this registration, taps on the close icon would not be passed to the child-click
        // listener set on this adapter.
        addChildClickViewIds(R.id.iv_feedback_close)
    }

    override fun convert(baseViewHolder: BaseViewHolder, item: ShowImageBean) {
        // An item whose url is exactly "1" is drawn as the upload_photo picture, with the close
        // and play icons hidden.
        if (item.url != "1") {
            Glide.with(context)
                .load(item.url)
                .apply(RequestOptions.bitmapTransform(RoundedCorners(8)))
                .into(baseViewHolder.getView<ImageView>(R.id.tv_feedback_img))
            baseViewHolder.getView<View>(R.id.iv_play).visibility = if (item.isVideo) View.VISIBLE else View.GONE
            baseViewHolder.getView<View>(R.id.iv_feedback_close).visibility = View.VISIBLE
        } else {
            Glide.with(context).load(R.mipmap.upload_photo).into(baseViewHolder.getView<ImageView>(R.id.tv_feedback_img))
            baseViewHolder.getView<View>(R.id.iv_feedback_close).visibility = View.GONE
            baseViewHolder.getView<View>(R.id.iv_play).visibility = View.GONE
        }
        var layoutParams = baseViewHolder.itemView.layoutParams as RecyclerView.LayoutParams
        if (data.size > 0) {
            // Recomputed on every bind, so the width follows the current screen width. For
            // example, 1080 / 4 gives 270.
            itemWidth = ScreenUtils.getScreenWidth(context) / 4
        }
        if (layoutParams == null) {
            layoutParams =
                RecyclerView.LayoutParams(
                    ScreenUtils.dp2px(context, 105),
                    ScreenUtils.dp2px(context, 105)
                )
        }
        // Width and height take the same value, so each cell is square.
        if (itemWidth > 0) {
            layoutParams.width = itemWidth
            layoutParams.height = itemWidth
        }
        baseViewHolder.itemView.layoutParams = layoutParams
    }

    /**
     * The id is the adapter position, so an item that moves gets a new id.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }
}
