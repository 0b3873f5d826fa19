/*
 * Shows each withdrawal account as a row with its name, account text and icon, plus a selected or
 * unselected mark taken from isSelect; taps on delete_account are reported as child clicks.
 */
package com.welvario.app.ui.adapter

import android.widget.ImageView

import androidx.annotation.LayoutRes

import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.welvario.app.R
import com.welvario.app.bean.WithdrawBean

import com.chad.library.adapter.base.module.LoadMoreModule

/**
 *  提现账户adapter
 */
class WithdrawAdapter(@LayoutRes layoutResId:Int):
    BaseQuickAdapter<WithdrawBean,BaseViewHolder>(layoutResId),LoadMoreModule {
    init {
        addChildClickViewIds(R.id.delete_account)
    }
    override fun convert(holder: BaseViewHolder, item: WithdrawBean) {
        holder.setText(R.id.withdraw_account_name,item.name)
            .setText(R.id.withdraw_account,item.account)
        // Both states load an image, so a recycled row always reflects the current item's
        // isSelect.
        Glide.with(context)
            .load(if(item.isSelect) R.mipmap.goods_select else R.mipmap.goods_unselect)
            .into(holder.getView<ImageView>(R.id.withdraw_select))

        Glide.with(context)
            .load(item.icon)
            .into(holder.getView(R.id.withdraw_account_icon))
    }
}
