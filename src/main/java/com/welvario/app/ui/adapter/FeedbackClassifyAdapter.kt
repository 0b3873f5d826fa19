/*
 * Binds each option category's text into a row. getItemId returns the position, so ids follow list
 * order rather than the category.
 */
package com.welvario.app.ui.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.welvario.app.R
import com.welvario.app.bean.OptionsCategoryBean

import com.chad.library.adapter.base.module.LoadMoreModule

class FeedbackClassifyAdapter(layoutResId: Int) :
    BaseQuickAdapter<OptionsCategoryBean, BaseViewHolder>(layoutResId), LoadMoreModule {

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun convert(holder: BaseViewHolder, item: OptionsCategoryBean) {
        holder.setText(R.id.feedback_classify_name,item.category)
    }
}
