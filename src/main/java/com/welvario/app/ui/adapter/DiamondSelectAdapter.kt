/*
 * Lists recommended products with name, formatted original price, optional coupon price and image.
 * Public lookups return a chosen SKU attribute of the product at a given position.
 */
package com.welvario.app.ui.adapter

import android.view.View
import android.widget.TextView

import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.welvario.app.R
import com.welvario.app.bean.ProdSkuAttrMap
import com.welvario.app.bean.RecommendBean

import com.chad.library.adapter.base.module.LoadMoreModule

import app.util.formatDecimal

import java.math.BigDecimal

class DiamondSelectAdapter(layoutResId: Int) :
    BaseQuickAdapter<RecommendBean, BaseViewHolder>(layoutResId), LoadMoreModule {

    //材质
    fun getQualityByPos(pos:Int): ProdSkuAttrMap {
        // Each ByPos lookup scans prodSkuAttrMap in order and returns the first attr whose
        // attrCode contains the key. With no match or a null list, it returns a new empty
        // ProdSkuAttrMap, never null. data[pos] throws when pos is out of range.
        val bean = data[pos]
        var colorAttr = ProdSkuAttrMap()
        bean.prodSkuAttrMap?.let {
            for(attr in it){
                if (attr.attrCode.contains("Material")){
                    colorAttr = attr
                    break
                }
            }
        }
        return colorAttr
    }

    //钻石克重
    fun getSecondByPos(pos:Int): ProdSkuAttrMap {
        val bean = data[pos]
        var colorAttr = ProdSkuAttrMap()
        bean.prodSkuAttrMap?.let {
            for(attr in it){
                // The match is on a substring, so any code that contains "TotalCarat" qualifies
                // and the first one wins.
                if (attr.attrCode.contains("TotalCarat")){
                    colorAttr = attr
                    break
                }
            }
        }
        return colorAttr
    }

    //钻石形状
    fun getShapeByPos(pos:Int): ProdSkuAttrMap {
        val bean = data[pos]
        var colorAttr = ProdSkuAttrMap()
        bean.prodSkuAttrMap?.let {
            for(attr in it){
                if (attr.attrCode.contains("DiamondsShape")){
                    colorAttr = attr
                    break
                }
            }
        }
        return colorAttr
    }

    //钻石尺寸
    fun getWidthByPos(pos:Int): ProdSkuAttrMap {
        val bean = data[pos]
        var colorAttr = ProdSkuAttrMap()
        bean.prodSkuAttrMap?.let {
            for(attr in it){
                // The "Width" key also matches any longer code containing it, so list order
                // decides which attr is returned.
                if (attr.attrCode.contains("Width")){
                    colorAttr = attr
                    break
                }
            }
        }
        return colorAttr
    }

    override fun convert(holder: BaseViewHolder, item: RecommendBean) {
        // A null name shows the fallback label. originPrice goes through its string form into
        // BigDecimal, so it must print as a valid decimal before formatDecimal runs.
        holder.setText(R.id.prod_title,item!!.name?:"其他")
            .setText(R.id.prod_price,formatDecimal(BigDecimal("${item.originPrice}")))
        Glide.with(context).load(item.mainImg).into(holder.getView(R.id.prod_img))

        val couponTxt = holder.getView<TextView>(R.id.prod_coupon_price)
        // Unlike DiamondSearchAdapter, an equal coupon price hides the view with INVISIBLE, which
        // keeps its space in the row layout.
        if (item!!.originPrice != item!!.couponPrice){
            couponTxt.visibility = View.VISIBLE
            couponTxt.text = "券后价¥"+ formatDecimal(BigDecimal("${item.couponPrice}"))
        }else{
            couponTxt.visibility = View.INVISIBLE
        }
    }
}
