/*
 * Binds a selectable price-range chip and switches its background and text colour on the item's
 * select flag.
 */
package com.welvario.app.ui.adapter

import android.graphics.Color
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.welvario.app.R
import com.welvario.app.bean.SelectBean
import com.chad.library.adapter.base.module.LoadMoreModule

class PriceRangeAdapter(layoutResId: Int) :
        BaseQuickAdapter<SelectBean, BaseViewHolder>(layoutResId), LoadMoreModule {


    override fun convert(holder: BaseViewHolder, item: SelectBean) {
        val priceRange = holder.getView<TextView>(R.id.tv_price_range)
        priceRange.setText(item.value)
        // Both branches set the background and the text colour, so a recycled chip never keeps the
        // selected look when it is rebound as unselected. A selected chip uses the gold box image,
        // and an unselected one a flat grey fill.
        if (item.select) {
            priceRange.setBackgroundResource(R.mipmap.gold_select_box)
            priceRange.setTextColor(Color.parseColor("#CEB08D"))
        } else {
            priceRange.setBackgroundColor(Color.parseColor("#F6F6F6"))
            priceRange.setTextColor(Color.parseColor("#2F2D3A"))
        }
    }

}
