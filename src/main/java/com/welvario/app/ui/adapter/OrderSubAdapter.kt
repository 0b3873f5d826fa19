/*
 * Binds an order line item into a compact order row. The attribute summary is built from the
 * extJson ring size and the attrJson pairs, and only the final prodType branch displays it. The
 * diamond branches build the title and the attribute text from diamondsResponse or
 * colorDiamondsResponse instead. Price and quantity are set for every row, and a click on the
 * whole row goes to this adapter's item-click listener.
 */
package com.welvario.app.ui.adapter

import android.widget.ImageView
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.google.gson.Gson
import com.welvario.app.R
import com.welvario.app.bean.ExtJson
import com.welvario.app.bean.OrderSubList
import app.util.formatDecimal
import com.chad.library.adapter.base.module.LoadMoreModule
import java.math.BigDecimal
import org.json.JSONArray

class OrderSubAdapter(layoutResId: Int) :
        BaseQuickAdapter<OrderSubList, BaseViewHolder>(layoutResId), LoadMoreModule {

    override fun convert(holder: BaseViewHolder, item: OrderSubList) {
        // The ring-size entry comes first when extJson is non-empty, followed by
        // attrName:attrValueName pairs joined by two spaces. For example, the attributes Metal=18K
        // and Size=7 alone give "Metal:18K  Size:7".
        val sb = StringBuilder()

        if (null != item.extJson && item.extJson != "") {
            // A malformed extJson string makes Gson throw. org.json likewise throws on malformed
            // attrJson or a missing key.
            val extJson = Gson().fromJson(item.extJson, ExtJson::class.java)
            sb.append("圈号:" + extJson.ringSize)
        }

        if (null != item.attrJson && item.attrJson != "") {
            val jsonArray = JSONArray(item.attrJson)
            // The length check only skips the loop, so an empty array "[]" leaves the summary as
            // it was.
            if (jsonArray.length() > 0) {
                for (i in 0 until jsonArray.length()) {
                    val jsonObject = jsonArray.getJSONObject(i)
                    val attrName = jsonObject.getString("attrName")
                    val attrValueName = jsonObject.getString("attrValueName")
                    if (sb.isEmpty()) {
                        sb.append(attrName + ":" + attrValueName)
                    } else {
                        sb.append("  " + attrName + ":" + attrValueName)
                    }

                }
            }

        }
        // prodType 2 takes the title, the attribute text and the thumbnail from diamondsResponse.
        // If diamondsResponse is null, none of those views are updated.
        if (item.prodType == 2) {   //裸钻
            val diamondsResponse = item.diamondsResponse
            if (diamondsResponse != null) {
                holder.setText(R.id.tv_order_title, diamondsResponse.shapeName + " " + diamondsResponse.weight + "克拉" + " " + diamondsResponse.color + "色")
                        .setText(
                                R.id.tv_goods_attr,
                                diamondsResponse.clarity + "净度" + " " + diamondsResponse.cutGrade + "切工" + " " + diamondsResponse.polish + "抛光" + " " + diamondsResponse.symmetry + "对称" + " " + diamondsResponse.fluorescenceIntensity + "荧光"
                        )
                Glide.with(context).load(diamondsResponse.thumbnailImg).into(holder.getView<ImageView>(R.id.iv_order_icon))
            }
        } else if (item.prodType == 3) {
            val colorDiamondsResponse = item.colorDiamondsResponse
            if (colorDiamondsResponse != null) {
                holder.setText(
                        R.id.tv_order_title,
                        colorDiamondsResponse.shapeName + " " + colorDiamondsResponse.weight + "克拉"
                ).setText(
                        R.id.tv_goods_attr,
                        item.categoryName + " " + colorDiamondsResponse.color + "色" + " " + colorDiamondsResponse.clarity + "净度" + " " + colorDiamondsResponse.cutGrade + "切工" + "  " + colorDiamondsResponse.fluorescenceIntensity + "荧光"
                )
                Glide.with(context).load(item.frontImg).into(holder.getView<ImageView>(R.id.iv_order_icon))
            }
        } else {
            // Any other prodType shows prodName with the built summary, which is empty when both
            // JSON fields are blank.
            holder.setText(R.id.tv_order_title, item.prodName)
                    .setText(R.id.tv_goods_attr, sb)
            Glide.with(context).load(item.frontImg).into(holder.getView<ImageView>(R.id.iv_order_icon))
        }
        holder.setText(R.id.tv_order_price, formatDecimal(BigDecimal(item.price)))
                .setText(R.id.tv_order_amount, "×${item.num}")
        // The listener is set on every bind and reads getOnItemClickListener() at tap time, so a
        // listener attached after binding still receives the click.
        holder.itemView.setOnClickListener {
            getOnItemClickListener()?.onItemClick(this@OrderSubAdapter, holder.itemView, 0)
        }
    }

}
