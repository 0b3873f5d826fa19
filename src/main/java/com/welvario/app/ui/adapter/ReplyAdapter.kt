/*
 * Binds top-level review replies (ReplyBean). Each row holds a nested RecyclerView of sub-replies,
 * driven by a new ReplySecondAdapter. A row with more than one sub-reply and isSpread false shows
 * only the first sub-reply plus an expand label. Tapping that label passes the row's adapter
 * position to OnSpreadClickListener. Tapping a sub-reply passes its data and the parent's id to
 * OnReplyClickListener.
 */
package com.welvario.app.ui.adapter

import android.graphics.Color
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.request.RequestOptions
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.welvario.app.R
import com.welvario.app.bean.ReplyBean
import com.welvario.app.bean.SubReplyBean

import com.chad.library.adapter.base.module.LoadMoreModule

import java.text.SimpleDateFormat

/**
 * 评价回复
 */
class ReplyAdapter(layoutResId: Int) : BaseQuickAdapter<ReplyBean, BaseViewHolder>(layoutResId),
    LoadMoreModule {

    /** 回复监听 */
    private var mReplyListener: OnReplyClickListener? = null

    /** 展开监听 */
    private var mSpreadListener: OnSpreadClickListener? = null

    /** 二次回复 Adapter */
    private lateinit var mReplySecondAdapter: ReplySecondAdapter

    /**
     * Both listeners are optional, and the click lambdas read the fields when a tap fires. A
     * listener set or replaced after binding therefore still applies to rows already on screen.
     */
    fun setReplyClickListener(replyListener: OnReplyClickListener) {
        mReplyListener = replyListener
    }

    fun setSpreadClickListener(spreadListener: OnSpreadClickListener) {
        mSpreadListener = spreadListener
    }

    interface OnReplyClickListener {
        /**
         * position is the index within the nested sub-reply list, not within this adapter.
         * feedReplyId is the tapped sub-reply's id, and parentGradeId receives the top-level
         * reply's feedReplyId.
         */
        fun onReplyClick(position: Int, feedReplyId: Int, parentGradeId: Int, name: String)
    }

    interface OnSpreadClickListener {
        fun onSpreadClick(position: Int)
    }

    /**
     * A new nested adapter is created on each bind and stored in mReplySecondAdapter, so the field
     * only refers to the row bound most recently. The click handler below is attached to that new
     * instance.
     */
    override fun convert(holder: BaseViewHolder, item: ReplyBean) {
        holder.getView<View>(R.id.view_line).visibility =
            if (item.isLastOne) View.GONE else View.VISIBLE

        // ctime must match yyyy-MM-dd HH:mm:ss, or parse throws ParseException. Only the day part
        // is kept for display.
        val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        val format2 = SimpleDateFormat("yyyy-MM-dd")
        val date = format2.format(format.parse(item.ctime))

        // The content gets two trailing spaces, then the date is appended as a #999999 span, so
        // both share one TextView.
        val spreadTxt02 = SpannableStringBuilder(item.content + "  ")
        val spreadTxt = SpannableString(date)
        spreadTxt.setSpan(
            ForegroundColorSpan(Color.parseColor("#999999")),
            0,
            date.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        spreadTxt02.append(spreadTxt)

        holder.setText(R.id.reply_item_content, spreadTxt02)

        item.run {
            userInfo?.let {
                // An empty username falls back to the phone. A null userInfo puts the name and
                // both images back to the layout's defaults.
                if (it.username != "") {
                    holder.setText(R.id.reply_item_name, it.username)
                } else {
                    holder.setText(R.id.reply_item_name, it.phone)
                }
                Glide.with(context)
                    .load((it.icon))
                    .apply(RequestOptions.bitmapTransform(CircleCrop()))
                    .into(holder.getView<ImageView>(R.id.reply_item_icon))
                Glide.with(context)
                    .load((it.feedLabelPic))
                    .into(holder.getView<ImageView>(R.id.iv_label))
            } ?: run {
                holder.setText(R.id.reply_item_name, "")
                Glide.with(context).clear(holder.getView<ImageView>(R.id.reply_item_icon))
                holder.setImageResource(R.id.reply_item_icon, R.mipmap.default_head)
                Glide.with(context).clear(holder.getView<ImageView>(R.id.iv_label))
            }
        }

        // 二次回复 RecyclerView
        val rvSecondReply = holder.getView<RecyclerView>(R.id.rv_second_reply)
        val tvSpread = holder.getView<TextView>(R.id.tv_spread)
        // A new LinearLayoutManager and adapter replace whatever the recycled row held on every
        // bind.
        rvSecondReply.layoutManager = LinearLayoutManager(context)

        //子评论
        mReplySecondAdapter =
            ReplySecondAdapter(R.layout.reply_second_item)
        mReplySecondAdapter.setHasStableIds(true)
        rvSecondReply.adapter = mReplySecondAdapter

        // A null subList leaves the nested list empty and hides tv_spread.
        if (item.subList != null) {
            val mList: MutableList<SubReplyBean>?
            if (item.subList.size > 1 && !item.isSpread) {
                // In the collapsed case only subList[0] goes to the nested adapter. For example,
                // four sub-replies give one visible row and the label "展开3条回复".
                mList = ArrayList<SubReplyBean>()
                mList.add(item.subList[0])
                mReplySecondAdapter.setList(mList)

                tvSpread.visibility = View.VISIBLE
                tvSpread.text = "展开" + (item.subList.size - 1) + "条回复"
            } else {
                // A single sub-reply, or an expanded row, shows the whole list and hides
                // tv_spread.
                mReplySecondAdapter.setList(item.subList)
                tvSpread.visibility = View.GONE
            }
        } else {
            tvSpread.visibility = View.GONE
        }

        // 二次回复点击监听
        mReplySecondAdapter.setOnItemClickListener { adapter, view, pos ->
            val tvReplyName = adapter.getViewByPosition(pos, R.id.reply_item_name) as TextView

            // subList[pos] matches the tapped row because the collapsed list holds only index 0
            // and the expanded list is subList itself. The name is read from the tapped row's
            // TextView, so it is the username or the phone fallback.
            mReplyListener?.onReplyClick(
                pos,
                item.subList[pos].feedReplyId,
                item.feedReplyId,
                tvReplyName.text.toString()
            )
        }

        // 展开回复点击监听
        tvSpread.setOnClickListener {
            // adapterPosition is read when the tap happens, so it gives the row's current position
            // rather than its position at bind time.
            mSpreadListener?.onSpreadClick(holder.adapterPosition)
        }
    }
}
