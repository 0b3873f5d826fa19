/*
 * Binds each feed post to a card in a two-column grid. The card and cover width come from the
 * screen width, the cover and author avatar load through Glide, and the title or else the body
 * text is shown. A praise row and button report taps to an optional OnPraiseClickListener, passing
 * the bean and its adapter position. The adapter never changes zanNum or isZan itself, so the
 * count and checked state only change when the caller updates the bean and the row is rebound.
 * Paging comes from LoadMoreModule.
 */
package com.welvario.app.ui.adapter

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.cardview.widget.CardView
import app.util.ScreenUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.request.RequestOptions
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.sackcentury.shinebuttonlib.ShineButton
import com.welvario.app.App
import com.welvario.app.R
import com.welvario.app.bean.FeedDetailBean
import com.chad.library.adapter.base.module.LoadMoreModule

class CommunityAdapter(layoutResId: Int) :
    BaseQuickAdapter<FeedDetailBean, BaseViewHolder>(layoutResId, null), LoadMoreModule {

    /**
     * Optional. It is read when a tap happens, not when the row is bound, so it may be set before
     * or after items are shown.
     */
    private var mListener: OnPraiseClickListener? = null

    fun setOnPraiseClickListener(onClickListener: OnPraiseClickListener) {
        mListener = onClickListener
    }

    override fun convert(holder: BaseViewHolder, item: FeedDetailBean) {
        val ivPlay: ImageView = holder.getView(R.id.iv_play)

        // Picks the cover. A non-empty video thumbnail wins and shows the play icon; otherwise the
        // first image is used; with neither, imageUrl stays empty. Every branch sets ivPlay's
        // visibility because recycled holders keep the previous item's state.
        var imageUrl = ""
        if (item.videoThumb != null && item.videoThumb != "") {
            imageUrl = item.videoThumb
            ivPlay.visibility = View.VISIBLE
        } else if (item.imgs != null && item.imgs.size > 0) {
            imageUrl = item.imgs[0]
            ivPlay.visibility = View.GONE
        } else {
            ivPlay.visibility = View.GONE
        }

        val clGoods: CardView = holder.getView(R.id.cl_community_item)
        val goodsImg: ImageView = holder.getView(R.id.iv_item)

        // Card width leaves three 7dp gaps (both edges and the middle) and halves the rest. For
        // example, a 1080px screen with dp2px returning 21 gives (1080 - 63) / 2 = 508.
        val width = ScreenUtils.getScreenWidth(context)
        val lp: ViewGroup.LayoutParams = clGoods.layoutParams
        lp.width = (width - (ScreenUtils.dp2px(context, 7) * 3)) / 2
        clGoods.layoutParams = lp

        val layoutParams: ViewGroup.LayoutParams = goodsImg.layoutParams
        layoutParams.width = ((width - (ScreenUtils.dp2px(context, 7) * 3)) / 2)
        // The cover is 4:5 in integer math: 508 / 4 * 5 = 635. Dividing first drops the remainder,
        // so a width not divisible by 4 gets a slightly shorter cover.
        layoutParams.height = layoutParams.width / 4 * 5
        goodsImg.layoutParams = layoutParams

        Glide.with(context).load(imageUrl).into(goodsImg)

        if (item.userInfoBase != null) {
            // Only an empty username falls back to the phone number.
            if (item.userInfoBase.username != "") {
                holder.setText(R.id.tv_nick_name, item.userInfoBase.username)
            } else {
                holder.setText(R.id.tv_nick_name, item.userInfoBase.phone)
            }
            Glide.with(App.getInstance()).load(item.userInfoBase.icon)
                .apply(RequestOptions.bitmapTransform(CircleCrop()))
                .into(holder.getView<ImageView>(R.id.iv_head))
        } else {
            // Clearing the Glide request and the drawable stops a recycled holder from showing the
            // previous author's avatar.
            holder.setText(R.id.tv_nick_name, "")
            Glide.with(App.getInstance()).clear(holder.getView<ImageView>(R.id.iv_head))
            holder.getView<ImageView>(R.id.iv_head).setImageDrawable(null)
        }

        // The title takes precedence over the content, and the chosen text is trimmed.
        if (item.msgTitle != null && item.msgTitle != "") {
            holder.setText(R.id.tv_content, item.msgTitle.trim())
        } else if (item.msgContent != null && item.msgContent != "") {
            holder.setText(R.id.tv_content, item.msgContent.trim())
        } else {
            holder.setText(R.id.tv_content, "")
        }

        holder.setText(R.id.zan_count, item.zanNum.toString())
        val praiseButton = holder.getView<ShineButton>(R.id.shineButton)
        val ivZan = holder.getView<ImageView>(R.id.iv_zan)
        val llPraise = holder.getView<LinearLayout>(R.id.ll_praise)
        // The cast requires the adapter's context to be an Activity.
        praiseButton.init(context as Activity?)

        // Tapping the row plays the shine animation when unchecked or cancels it when checked,
        // then reports the tap. Tapping the button itself only reports. holder.adapterPosition can
        // be RecyclerView.NO_POSITION once the holder is no longer bound.
        llPraise.setOnClickListener {
            if (!praiseButton.isChecked) {
                praiseButton.showAnim()
            } else {
                praiseButton.setCancel()
            }
            if (mListener != null) {
                mListener!!.onPraiseClick(item, holder.adapterPosition)
            }
        }

        praiseButton.setOnClickListener {
            if (mListener != null) {
                mListener!!.onPraiseClick(item, holder.adapterPosition)
            }
        }

        // The checked state and the hidden outline icon follow only isZan == 1. Every other value
        // shows the unpraised look.
        if (item.isZan == 1) {
            ivZan.visibility = View.GONE
            praiseButton.setChecked(true)
        } else {
            ivZan.visibility = View.VISIBLE
            praiseButton.setChecked(false)
        }
    }

    /**
     * Callback that receives the tapped bean and its adapter position.
     */
    interface OnPraiseClickListener {
        fun onPraiseClick(bean: FeedDetailBean, position: Int)
    }

}
