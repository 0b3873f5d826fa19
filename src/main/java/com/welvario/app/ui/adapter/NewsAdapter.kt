/*
 * Lists replies addressed to the user, each row showing the sender's name, round avatar and label
 * image, a fixed phrase chosen by replyType, and the reply content with its creation date. ctime
 * is expected in "yyyy-MM-dd HH:mm:ss" form and is shown cut down to its date.
 */
package com.welvario.app.ui.adapter

import android.widget.ImageView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.request.RequestOptions
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.welvario.app.R
import com.welvario.app.bean.ReplyToMeBean

import com.chad.library.adapter.base.module.LoadMoreModule

import java.text.SimpleDateFormat

class NewsAdapter(layoutResId: Int) :
    BaseQuickAdapter<ReplyToMeBean, BaseViewHolder>(layoutResId),LoadMoreModule {

    override fun convert(holder: BaseViewHolder, item: ReplyToMeBean) {
        // Without userInfo, the name, avatar and label go back to the layout's defaults.
        if (item.userInfo != null){
            //昵称为空时显示手机号
            if (item.userInfo.username != "") {
                holder.setText(R.id.reply_item_name, item.userInfo.username)
            } else {
                holder.setText(R.id.reply_item_name, item.userInfo.phone)
            }

            val headImg = holder.getView<ImageView>(R.id.reply_header_icon)
            // CircleCrop crops the avatar into a circle before it is set on the view.
            Glide.with(context).load(item.userInfo.icon)
                .apply(RequestOptions.bitmapTransform(CircleCrop())).into(headImg)//头像加载

            //用户标签
            Glide.with(context).load(item.userInfo.feedLabelPic).into(holder.getView<ImageView>(R.id.reply_item_label))
        } else {
            holder.setText(R.id.reply_item_name, "")
            // Pending Glide loads are cleared first, so a request started for a recycled row
            // cannot later overwrite the default head or the empty label.
            Glide.with(context).clear(holder.getView<ImageView>(R.id.reply_header_icon))
            holder.setImageResource(R.id.reply_header_icon, R.mipmap.default_head)
            Glide.with(context).clear(holder.getView<ImageView>(R.id.reply_item_label))
        }

        // replyType 1 is a comment on my post; any other type answers my comment.
        if (item.replyType == 1){
            holder.setText(R.id.reply_status_content,"评论了你的口碑")
        } else {
            holder.setText(R.id.reply_status_content, "回复了你的评论")
        }

        val dimt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        val dt = SimpleDateFormat("yyyy-MM-dd")
        // parse reads the full timestamp and format keeps only the date part, dropping the time; a
        // ctime that does not match the pattern makes parse throw a ParseException.
        val  date2 = dt.format(dimt.parse(item.ctime))

        holder.setText(R.id.reply_time,date2)
            .setText(R.id.reply_item_content,item.content)

    }
}
