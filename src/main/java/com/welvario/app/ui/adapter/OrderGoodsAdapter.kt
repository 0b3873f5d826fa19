/*
 * Binds a GoodsBean into a goods row, with three branches on categoryType that decide how the
 * name, the descriptive line and the image are built. For categoryType "12" and "2", the diamond
 * fields come from diamondsResponse. Every other value shows the product name with its SKU
 * attributes. All rows then show the count and the original price.
 */
package com.welvario.app.ui.adapter

import android.widget.ImageView
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.welvario.app.R
import com.welvario.app.bean.GoodsBean
import app.util.formatDecimal
import com.chad.library.adapter.base.module.LoadMoreModule
import java.math.BigDecimal

class OrderGoodsAdapter(layoutResId: Int) :
        BaseQuickAdapter<GoodsBean, BaseViewHolder>(layoutResId), LoadMoreModule {


    override fun convert(holder: BaseViewHolder, item: GoodsBean) {
        if (item.categoryType == "12") { // 彩钻
            holder.setText(R.id.goods_name, item.diamondsResponse.shapeName + " " + item.diamondsResponse.weight + "克拉")
                    .setText(
                            R.id.goods_type_name,
                            item.categoryName + " " + item.diamondsResponse.color + " " + item.diamondsResponse.clarity + "净度 " + item.diamondsResponse.cutGrade + "切工 " + item.diamondsResponse.fluorescenceIntensity + "荧光"
                    )
            Glide.with(context).load(item.mainImg).into(holder.getView<ImageView>(R.id.goods_icon))
        } else if (item.categoryType != "2") { // 不是裸钻
            // Each SKU attribute gets one leading space. With categoryName Ring and Size=7 the
            // line reads "Ring  Size:7", and a null or empty map leaves "Ring " with a trailing
            // space.
            var skuAttr = StringBuilder()
            if (item.prodSkuAttrMap != null) {
                for (data in item.prodSkuAttrMap) {
                    skuAttr.append(" ${data.attrName}:${data.attrValueName}")
                }
            }
            holder.setText(R.id.goods_name, item.prodName)
                    .setText(R.id.goods_type_name, item.categoryName + " " + skuAttr)
            Glide.with(context).load(item.mainImg).into(holder.getView<ImageView>(R.id.goods_icon))
        } else {
            // The whole block is skipped when diamondsResponse is null. Otherwise a failed
            // thumbnail load shows the diamond mipmap instead.
            val diamondsResponse = item.diamondsResponse
            if (diamondsResponse != null) {
                holder.setText(R.id.goods_name, diamondsResponse.shapeName + " " + diamondsResponse.weight + "克拉")
                        .setText(
                                R.id.goods_type_name,
                                item.categoryName + " " + diamondsResponse.color + "色 " + diamondsResponse.clarity + "净度 " + diamondsResponse.cutGrade + "切工 " + diamondsResponse.fluorescenceIntensity + "荧光"
                        )
                Glide.with(context).load(diamondsResponse.thumbnailImg).error(R.mipmap.diamond)
                        .into(holder.getView<ImageView>(R.id.goods_icon))

            }
        }
        // originPrice goes through toString() so that BigDecimal parses its text form. For
        // example, 12.5 becomes "12.5" before it is formatted.
        holder.setText(R.id.goods_count, "×" + item.count)
                .setText(R.id.goods_real_price, formatDecimal(BigDecimal(item.originPrice.toString())))

    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }
}
