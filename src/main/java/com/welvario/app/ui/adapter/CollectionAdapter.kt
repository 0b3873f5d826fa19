/*
 * Binds favourite-list rows of three kinds: products (prodType 1) with SKU attribute text, colored
 * diamonds (prodType 3) and, for any other type, diamonds. Entries marked isFailure are dimmed,
 * labelled invalid and have their price hidden; valid entries show a price-cut label when cutPrice
 * is positive. The compare and delete views go to the host's child-click listener, and load-more
 * paging is enabled.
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
import com.welvario.app.bean.CollectionBean
import com.chad.library.adapter.base.module.LoadMoreModule
import app.util.formatDecimal

/**
 * <pre>
 * desc   : 收藏列表适配器
 * </pre>
 */
class CollectionAdapter(layoutResId: Int) :
    BaseQuickAdapter<CollectionBean, BaseViewHolder>(layoutResId), LoadMoreModule {

    init {
        // Both ids reach the host's child-click listener rather than the row click.
        addChildClickViewIds(R.id.collection_join_contrast, R.id.item_delete)
    }

    override fun convert(holder: BaseViewHolder, item: CollectionBean) {
        //缓存
        val loseEfficacy = holder.getView<TextView>(R.id.collection_lose_efficacy)
        val reducePrice = holder.getView<TextView>(R.id.collection_reduce_price)
        val price = holder.getView<TextView>(R.id.collection_price)
        val price0 = holder.getView<TextView>(R.id.collection_price0)
        val layoutPrice = holder.getView<LinearLayout>(R.id.ll_collection_price)
        val joinContrast = holder.getView<TextView>(R.id.collection_join_contrast)
        val title = holder.getView<TextView>(R.id.collection_title)
        val icon = holder.getView<ImageView>(R.id.collection_icon)
        // The compare button shows only when prodDiamonds is non-null and the entry is valid.
        if (item.prodDiamonds != null && !item.isFailure){
            joinContrast.visibility = View.VISIBLE
        }else{
            joinContrast.visibility = View.GONE
        }
        // Each state sets alpha, title color and visibility, because recycled views keep the
        // previous row's values; for example, alpha must return to 1f after a dimmed row.
        if (item.isFailure){
            icon.alpha = 0.5f
            title.setTextColor(Color.parseColor("#999999"))
            loseEfficacy.visibility = View.VISIBLE
            layoutPrice.visibility = View.GONE
            reducePrice.visibility = View.GONE
        }else{
            icon.alpha = 1f
            title.setTextColor(Color.parseColor("#333333"))
            loseEfficacy.visibility = View.GONE
            layoutPrice.visibility = View.VISIBLE
            // Example: a cutPrice of 20.0 shows the label with formatDecimal's form of 20 and
            // gives both price views the highlight color; zero or negative hides the label.
            if (item.cutPrice>0){
                reducePrice.visibility = View.VISIBLE
                reducePrice.text = "收藏后降价${formatDecimal(item.cutPrice.toBigDecimal())}元"
                price.setTextColor(Color.parseColor("#D65454"))
                price0.setTextColor(Color.parseColor("#D65454"))
            }else{
                reducePrice.visibility = View.GONE
                price.setTextColor(Color.parseColor("#333333"))
                price0.setTextColor(Color.parseColor("#333333"))
            }
        }
        when {
            // A type 1 item with a null prod falls to the else branch, which skips it if
            // prodDiamonds is also null.
            item.prodType == 1 && item.prod != null -> {
                val prodSkuAttrMap = item.prod.prodSkuAttrMap
                val sb = StringBuilder()
                // Each attribute adds "name:value" plus two spaces, so size:M and color:Gold give
                // "size:M  color:Gold  " with a trailing gap.
                for (p in prodSkuAttrMap) {
                    val attrName = p.attrName
                    val attrValueName = p.attrValueName
                    sb.append(attrName).append(":").append(attrValueName).append("  ")
                }
                holder
                    .setText(R.id.collection_title, item.prod.name)
                    .setText(R.id.collection_content, sb)
                    .setText(R.id.collection_price, formatDecimal(item.price.toBigDecimal()))
                Glide.with(context).load(item.prod.mainImg).into(icon)

            }
            // Colored-diamond rows take the title, details, price and image from colorDiamonds,
            // including its own price field; nothing is set when colorDiamonds is null.
            item.prodType == 3 -> {
                item.colorDiamonds?.let {
                    holder.setText(R.id.collection_title, it.shapeName + " " + it.weight + "克拉")
                        .setText(R.id.collection_content,
                                 it.color + "色 " + it.clarity + "净度 " + it.cutGrade
                                         + "切工  " + it.fluorescenceIntensity + "荧光")
                        .setText(R.id.collection_price, "${formatDecimal(it.price.toBigDecimal())}")

                    Glide.with(context).load(it.thumbnailImg)
                        .into(icon)
                }

            }
            else -> {
                // Any other type is treated as a diamond; nothing is set if prodDiamonds is null.
                item.prodDiamonds?.let {
                    holder.setText(R.id.collection_title, it.shapeName + " " + it.weight + "克拉")
                        .setText(R.id.collection_content,
                                 it.color + "色 " + it.clarity + "净度 " + it.cutGrade + "切工 "
                                         + it.fluorescenceIntensity + "荧光")
                        .setText(R.id.collection_price, "${formatDecimal(item.price.toBigDecimal())}")
                    Glide.with(context).load(it.thumbnailImg)
                        .into(icon)
                }
            }
        }

    }

}
