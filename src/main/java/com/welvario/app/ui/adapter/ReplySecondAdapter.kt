/*
 * Binds one sub-reply row in the nested list that ReplyAdapter builds. The content line is
 * assembled from spans: an optional "回复 <name>: " prefix naming the user replied to, then the
 * content, then the day part of ctime in #999999. The author's name, circle-cropped avatar and
 * label image come from userInfo.
 */
package com.welvario.app.ui.adapter

import android.graphics.Color
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.widget.ImageView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.request.RequestOptions
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.welvario.app.R
import com.welvario.app.bean.SubReplyBean

import com.chad.library.adapter.base.module.LoadMoreModule

import java.text.SimpleDateFormat

/**
 * 二次评论
 */
class ReplySecondAdapter(layoutResId: Int) : BaseQuickAdapter<SubReplyBean, BaseViewHolder>(layoutResId),
    LoadMoreModule {

    override fun convert(holder: BaseViewHolder, item: SubReplyBean) {

        val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        val format2 = SimpleDateFormat("yyyy-MM-dd")
        // ctime must match yyyy-MM-dd HH:mm:ss, or parse throws ParseException. Only yyyy-MM-dd is
        // displayed.
        val date = format2.format(format.parse(item.ctime))
        //spannable
        val spreadTxt02 = SpannableStringBuilder()

        // The prefix is added only when replyUserInfo is present. An empty username falls back to
        // phone, and only the name is tinted, so the line reads "回复 " plus the tinted name plus ":
        // ".
        item.replyUserInfo?.let {
            val name =
                if (it.username == "") {
                    it.phone
                } else {
                    it.username
                }

            spreadTxt02.append("回复 ")
            val spreadTxt03 = SpannableString(name)
            spreadTxt03.setSpan(
                ForegroundColorSpan(Color.parseColor("#999999")),
                0,
                name.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            spreadTxt02.append(spreadTxt03)
            spreadTxt02.append(": ")
        }

        // The content follows the prefix, with two spaces before the tinted date.
        spreadTxt02.append(item.content + "  ")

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
            // Unlike ReplyAdapter, a null userInfo leaves the name and both images untouched. An
            // empty username falls back to phone here as well.
            userInfo?.let {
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
            }
        }
    }
}
