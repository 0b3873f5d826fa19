/*
 * Binds one order line item into a goods row of an order-detail list and picks one of two
 * parameter text views by product kind. Each bind first builds an attribute summary from the
 * item's extJson ring size and its attrJson name/value pairs. The prodType branch then decides how
 * the name, the parameter line and the icon are filled, and only the final branch shows that
 * summary. Count, category, price and the comment button are set for every row afterwards. Taps on
 * the comment button go to the adapter's child-click listener.
 */
package com.welvario.app.ui.adapter

import android.annotation.SuppressLint
import android.graphics.Color
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.util.formatDecimal
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.google.gson.Gson
import com.welvario.app.R
import com.welvario.app.bean.ExtJson
import com.welvario.app.bean.OrderSubList
import com.chad.library.adapter.base.module.LoadMoreModule
import java.math.BigDecimal
import org.json.JSONArray

class OrderDetailGoodsAdapter(layoutResId: Int) :
        BaseQuickAdapter<OrderSubList, BaseViewHolder>(layoutResId), LoadMoreModule {

    /**
     * Registering comment_text makes taps on that button reach the child-click listener set on
     * this adapter, instead of counting as row clicks.
     */
    init {
        addChildClickViewIds(R.id.comment_text)
    }

    @SuppressLint("SetTextI18n")
    override fun convert(holder: BaseViewHolder, item: OrderSubList) {
        val goodsParameter1 = holder.getView<TextView>(R.id.goods_parameter_1)
        val goodsParameter = holder.getView<TextView>(R.id.goods_parameter)
        val goodsRealPrice = holder.getView<TextView>(R.id.goods_real_price)
        val goods_price_symbol = holder.getView<TextView>(R.id.goods_price_symbol)
        val commentText = holder.getView<TextView>(R.id.comment_text)


        // The summary puts the ring size first when extJson is set, then each
        // attrName:attrValueName pair, separated by two spaces. For example, ring size 12 plus
        // Metal=18K gives the ring-size label followed by ":12  Metal:18K". Without extJson, the
        // first pair has no leading spaces.
        val sb = StringBuilder()
        if (null != item.extJson && item.extJson != "") {
            // A malformed extJson string makes Gson throw here. Below, org.json throws on
            // malformed attrJson or when a key is missing from an entry.
            val extJson = Gson().fromJson(item.extJson, ExtJson::class.java)
            sb.append("圈号:" + extJson.ringSize)
        }

        if (null != item.attrJson && item.attrJson != "") {
            val jsonArray = JSONArray(item.attrJson)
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


        // Each branch sets the visibility of both parameter views, because a recycled row keeps
        // whatever the last bind left on it.
        if (item.prodType == 2) {//裸钻
            goodsParameter.visibility = View.VISIBLE
            goodsParameter1.visibility = View.GONE
            val diamondsResponse = item.diamondsResponse
            if (diamondsResponse != null) {
                Glide.with(context).load(diamondsResponse.thumbnailImg).into(holder.getView(R.id.goods_icon))
                holder.setText(R.id.goods_name, diamondsResponse.shapeName + " " + diamondsResponse.weight + "克拉" + " " + diamondsResponse.color + "色")
                goodsParameter.text = diamondsResponse.clarity + "净度" + " " + diamondsResponse.cutGrade + "切工" + " " + diamondsResponse.polish + "抛光" + " " + diamondsResponse.symmetry + "对称" + " " + diamondsResponse.fluorescenceIntensity + "荧光"
            }
        } else if (item.prodType == 3) {//彩钻
            goodsParameter1.visibility = View.VISIBLE
            goodsParameter.visibility = View.GONE
            val colorDiamondsResponse = item.colorDiamondsResponse
            if (colorDiamondsResponse != null) {
                holder.setText(R.id.goods_name, colorDiamondsResponse.shapeName + " " + colorDiamondsResponse.weight + "克拉")
                holder.setText(R.id.goods_parameter_1, colorDiamondsResponse.color + "色" + " " + colorDiamondsResponse.clarity + "净度" + " " + colorDiamondsResponse.cutGrade + "切工" + "  " + colorDiamondsResponse.fluorescenceIntensity + "荧光")
                Glide.with(context).load(item.frontImg).into(holder.getView<ImageView>(R.id.goods_icon))
            }
        } else {
            // When categoryType is "2", the summary goes into goods_parameter. Any other value,
            // including null, puts it in goods_parameter_1.
            if (item.categoryType != null && item.categoryType == "2") {
                goodsParameter.visibility = View.VISIBLE
                goodsParameter1.visibility = View.GONE
                goodsParameter.text = sb
            } else {
                goodsParameter1.visibility = View.VISIBLE
                goodsParameter.visibility = View.GONE
                goodsParameter1.text = sb
            }

            Glide.with(context).load(item.frontImg).into(holder.getView<ImageView>(R.id.goods_icon))
            holder.setText(R.id.goods_name, item.prodName)
        }
        holder.setText(R.id.goods_count, "×" + item.num)
        holder.setText(R.id.goods_type_name, item.categoryName)


        // The price colours are reset on every bind, so the price text and its symbol always show
        // the same colour whatever the row held before.
        goodsRealPrice.setTextColor(Color.parseColor("#333333"))
        goods_price_symbol.setTextColor(Color.parseColor("#333333"))

        // item.price is handed to BigDecimal as it is, and formatDecimal turns the result into the
        // displayed text.
        goodsRealPrice.text = formatDecimal(BigDecimal(item.price))


        // The comment button appears only when orderStatus is 3 and prodType is anything but 5.
        // Every other combination hides it.
        if (item.orderStatus == 3 && item.prodType != 5) {
            commentText.visibility = View.VISIBLE
        } else {
            commentText.visibility = View.GONE
        }

    }

    /**
     * The adapter position is returned as the id, so ids follow positions rather than the items
     * placed there.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }
}
