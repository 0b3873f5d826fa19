/*
 * Binds diamond search results: weight, grading fields, sell price, an optional coupon price, a
 * badge and a thumbnail.
 */
package com.welvario.app.ui.adapter

import android.view.View
import android.widget.TextView

import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.welvario.app.R
import com.welvario.app.bean.DiamondSearchBean

import com.chad.library.adapter.base.module.LoadMoreModule

class DiamondSearchAdapter(layoutResId: Int) :
    BaseQuickAdapter<DiamondSearchBean, BaseViewHolder>(layoutResId) ,LoadMoreModule{

    override fun convert(holder: BaseViewHolder, item: DiamondSearchBean) {
        // The weight string gets a "CT" suffix, so 0.5 shows as "0.5CT".
        holder.setText(R.id.ds_name,item.weight.toString() + "CT")
            .setText(R.id.ds_color,item.color)
            .setText(R.id.ds_clarity,item.clarity)
            .setText(R.id.ds_cutting,item.cutGrade)
            .setText(R.id.ds_symmetry,item.symmetry)
            .setText(R.id.ds_wrinkle,item.polish)
            .setText(R.id.ds_Fluorescence,item.fluorescenceIntensity)
            .setText(R.id.ds_price,item.sellPrice)

        var couponTxt = holder.getView<TextView>(R.id.ds_coupon_price)
        // The coupon line is shown only when couponPrice differs from sellPrice. Equal values hide
        // it with GONE, so it takes no space.
        if (item.couponPrice!=item.sellPrice){
            couponTxt.visibility = View.VISIBLE
            couponTxt!!.text = "券后价¥${item.couponPrice}"
        }else{
            couponTxt.visibility = View.GONE
        }


        var iconImg = holder.getView<TextView>(R.id.ds_icon)
        // The badge appears only when milky and shade are both exactly the string "0". Any other
        // value, including null, hides it.
        if (item.milky == "0" && item.shade == "0"){
            iconImg.visibility = View.VISIBLE
        }else{
            iconImg.visibility = View.GONE
        }

        Glide.with(context).load(item.thumbnailImg).into(holder.getView(R.id.ds_img))
    }
}
