/*
 * Binds customization records to rows: type icon, price state, ring parameters, diamond summary
 * and main image. DIY and non-DIY items follow different price rules. Taps on each row's delete
 * view go to the adapter's child-click listener, which the host screen sets.
 */
package com.welvario.app.ui.adapter

import android.graphics.Color
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.welvario.app.R
import com.welvario.app.bean.CustomizationBean

import com.chad.library.adapter.base.module.LoadMoreModule

class CustomizationAdapter(layoutResId: Int) :
    BaseQuickAdapter<CustomizationBean, BaseViewHolder>(layoutResId) ,LoadMoreModule{
    /**
     * Registering the id here means every row's item_delete tap reaches the child-click listener,
     * with no click handling inside convert.
     */
    init {
        addChildClickViewIds(R.id.item_delete)
    }
    override fun convert(holder: BaseViewHolder, item: CustomizationBean) {
        val customization_type_icon = holder.getView<ImageView>(R.id.customization_type_icon)
        val customization_price_ll = holder.getView<LinearLayout>(R.id.ll_customization_price)
        val customization_price = holder.getView<TextView>(R.id.customization_price)
        val customization_no_price = holder.getView<TextView>(R.id.customization_no_price)
        val tv_estimate = holder.getView<TextView>(R.id.tv_estimate)
        // Non-DIY items always show the price row. DIY items show it only when diyPrice is
        // non-null, and otherwise show the no-price text.
        if (!item.isDiy){
            customization_type_icon.setImageResource(R.mipmap.exclusive_customization)
            customization_price_ll.visibility = View.VISIBLE
            customization_no_price.visibility = View.GONE
            // The estimate label appears only when combindPrice differs from discountPrice, and
            // the price switches to the highlight color. The amount shown is always discountPrice.
            if (item.combindPrice == item.discountPrice){
                tv_estimate.visibility = View.GONE
                customization_price.setTextColor(Color.parseColor("#333333"))
            }else{
                tv_estimate.visibility = View.VISIBLE
                customization_price.setTextColor(Color.parseColor("#EF4646"))
            }
            customization_price.text = "¥" + item.discountPrice.toString()
        }else{
            customization_type_icon.setImageResource(R.mipmap.individuation_customization)
            if (item.diyPrice == null){
                customization_price_ll.visibility = View.GONE
                customization_no_price.visibility = View.VISIBLE
            }else{
                customization_price_ll.visibility = View.VISIBLE
                customization_no_price.visibility = View.GONE
                // Same rule as above, with diyPrice as the reference. For example, diyPrice 1000
                // and discountPrice 900 show the estimate label and "¥900".
                if (item.diyPrice == item.discountPrice){
                    tv_estimate.visibility = View.GONE
                    customization_price.setTextColor(Color.parseColor("#333333"))
                }else{
                    tv_estimate.visibility = View.VISIBLE
                    customization_price.setTextColor(Color.parseColor("#EF4646"))
                }
                customization_price.text = "¥" + item.discountPrice.toString()
            }
        }

        // param stays empty when extJson is null. Otherwise each empty field is replaced by a
        // placeholder label, so both slots always appear. For example, ringSize "12" with metal ""
        // gives the ring size 12 and the material placeholder.
        var param = ""
        var extJson = item.extJson
        if (extJson != null){
            if (item.extJson.metal != "" && item.extJson.ringSize != ""){
                param = "圈号:" + item.extJson.ringSize + "  材质:" + item.extJson.metal
            }else if(item.extJson.ringSize != ""){
                param = "圈号:" + item.extJson.ringSize + "  材质:" + "暂无"
            }else if (item.extJson.metal != ""){
                param = "圈号:" + "暂无" + "  材质:" + item.extJson.metal
            }else{
                param = "圈号:" + "暂无" + "  材质:" + "暂无"
            }
        }

        // ringName is prefixed with two spaces, so with a null extJson the text ends in the name
        // followed by two trailing spaces.
        if (item.ringName != null){
            param = item.ringName + "  " + param
        }

        holder.setText(R.id.customization_type_title,item.name)
            .setText(R.id.customization_time,item.ctime)
            .setText(R.id.customization_pattern_name, param)

        // A diamond is summarized as shape, weight with a carat suffix, and color with a suffix. A
        // null diamond shows the fallback text.
        val diamond = item.diamond
        if (diamond != null){
            holder.setText(R.id.customization_diamond_name, diamond.shapeName + "  " +diamond.weight+ "克拉" + "  " + diamond.color + "色")
        }else{
            holder.setText(R.id.customization_diamond_name, "暂未选定钻石")
        }
        // mainImg is loaded without the PDF check used in CustomerServiceAdapter.
        Glide.with(context).load(item.mainImg).into(holder.getView(R.id.customization_item_icon))
    }
}
