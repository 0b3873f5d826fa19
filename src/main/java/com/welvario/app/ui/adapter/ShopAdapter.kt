/*
 * Binds each shopping-cart item into a list row, choosing one of four layouts by which data the
 * item carries: a loose diamond, a colored diamond, category type "2", or an ordinary product. The
 * first three show a fixed "×count". The last hides that text and shows ll_goods_select with
 * goods_number instead. convert fills the name, parameter line, image, price and check icon. Taps
 * on the quantity, select and delete views go to the child-click listener the owner attaches, and
 * load-more support comes from LoadMoreModule.
 */
package com.welvario.app.ui.adapter

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.annotation.LayoutRes

import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.welvario.app.R
import com.welvario.app.bean.GoodsBean
import com.welvario.app.bean.ProdSkuAttrMap

import com.chad.library.adapter.base.module.LoadMoreModule

import app.util.formatDecimal

import java.math.BigDecimal

/**
 * 购物车适配器
 */
class ShopAdapter(@LayoutRes layoutResId:Int) :
    BaseQuickAdapter<GoodsBean, BaseViewHolder>(layoutResId), LoadMoreModule {

    init {
        // Registers these views so taps on them reach the adapter's child-click listener rather
        // than the row click; what minus, plus, select and delete do is decided by that listener.
        addChildClickViewIds(R.id.goods_sub, R.id.goods_add, R.id.rl_goods_select,R.id.item_delete)
    }

    override fun convert(holder: BaseViewHolder, item: GoodsBean) {
        val goodsNum = holder.getView<TextView>(R.id.goods_num)
        val goodsParameter = holder.getView<TextView>(R.id.goods_parameter)
        val llGoodsSelect = holder.getView<LinearLayout>(R.id.ll_goods_select)
        val diamondsResponse = item.diamondsResponse
        val colorDiamondsResponse = item.colorDiamondsResponse
        holder.setText(R.id.goods_type_name, item.categoryName)


        // Branch order matters: diamondsResponse wins over colorDiamondsResponse, which wins over
        // categoryType "2", and only items matching none get the SKU-attribute layout. Every
        // branch sets both visibilities because rows are recycled and would otherwise keep the
        // previous item's state.
        if (diamondsResponse != null) {
            //裸石
            goodsNum.visibility = View.VISIBLE
            llGoodsSelect.visibility = View.GONE
            goodsNum.text = "×" + item.count
            Glide.with(context).load(diamondsResponse.thumbnailImg).into(holder.getView(R.id.goods_icon))
            holder.setText(R.id.goods_name, diamondsResponse.shapeName + " " + diamondsResponse.weight + "克拉")
            goodsParameter.text = diamondsResponse.color + "色" + " " + diamondsResponse.clarity + "净度" + " " + diamondsResponse.cutGrade + "切工" + " " + diamondsResponse.fluorescenceIntensity + "荧光"
        } else if (colorDiamondsResponse != null) {
            //彩钻
            goodsNum.visibility = View.VISIBLE
            llGoodsSelect.visibility = View.GONE
            goodsNum.text = "×" + item.count
            // Cleared so a recycled row does not show an earlier item's parameters; for colored
            // diamonds the grading details go into goods_type_name instead.
            goodsParameter.text = ""
            holder.setText(
                R.id.goods_name, item.colorDiamondsResponse?.shapeName + " " + item.colorDiamondsResponse?.weight + "克拉"
            )
            // Overwrites the category name set at the top of convert, appending color, clarity,
            // cut and fluorescence after it.
            holder.setText(
                R.id.goods_type_name, item.categoryName + " " + item.colorDiamondsResponse?.color + " " + item.colorDiamondsResponse!!.clarity + "净度" + " " + item.colorDiamondsResponse?.cutGrade + "切工" + " " + item.colorDiamondsResponse?.fluorescenceIntensity + "荧光"
            )
            // Unlike the loose-diamond branch, the image comes from the item's mainImg, not from
            // the diamond record.
            Glide.with(context).load(item.mainImg).into(holder.getView(R.id.goods_icon))
        } else if ("2" == item.categoryType) {
            goodsNum.visibility = View.VISIBLE
            llGoodsSelect.visibility = View.GONE
            goodsNum.text = "×" + item.count
            holder.setText(R.id.goods_name, item.prodName)
            goodsParameter.text = ""
            Glide.with(context).load(item.mainImg).into(holder.getView(R.id.goods_icon))
        } else {
            goodsNum.visibility = View.GONE
            llGoodsSelect.visibility = View.VISIBLE
            // Builds the spec line from SKU attributes, skipping DiamondsShape. i counts only
            // appended entries, so the first gets no leading space. For example Color/Gold,
            // DiamondsShape/Round, Size/10 gives "Color:Gold Size:10". With no attribute list the
            // text stays empty.
            val builder = StringBuilder()
            if (item.prodSkuAttrMap != null) {
                var i = 0
                val it: Iterator<ProdSkuAttrMap> = item.prodSkuAttrMap.iterator()
                while (it.hasNext()) {
                    val map: ProdSkuAttrMap = it.next()
                    if ("DiamondsShape" != map.attrCode) {
                        if (i == 0) {
                            builder.append(map.attrName + ":", map.attrValueName)
                        } else {
                            builder.append(" " + map.attrName + ":", map.attrValueName)
                        }
                        i++
                    }
                }
            }
            goodsParameter.text = builder
            // The count goes to goods_number here, since goods_num is hidden in this layout.
            holder.setText(R.id.goods_number, item.count.toString())
            Glide.with(context).load(item.mainImg).into(holder.getView(R.id.goods_icon))
            holder.setText(R.id.goods_name, item.prodName)
        }

        // originPrice is turned into a string first, so the BigDecimal is built from its printed
        // decimal form before formatDecimal formats it.
        holder.setText(
            R.id.goods_real_price, formatDecimal(BigDecimal(item.originPrice.toString()))
        )
        // Both states load an icon so a recycled row never keeps the previous item's mark; isCheck
        // is only read here, and changing it is up to the owner.
        if (item.isCheck) {
            Glide.with(context).load(R.mipmap.goods_select)
                .into(holder.getView<ImageView>(R.id.goods_select_icon))
        } else {
            Glide.with(context).load(R.mipmap.goods_unselect)
                .into(holder.getView<ImageView>(R.id.goods_select_icon))
        }
    }
    /**
     * Ids equal positions, so an id names a slot rather than an item: removing or moving items
     * changes the ids of those after them.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }
}
