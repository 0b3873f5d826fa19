/*
 * Binds GoodsBean rows for unavailable goods, drawing the product image at half opacity. convert
 * picks one of three layouts: a loose diamond when diamondsResponse is present, a coloured diamond
 * when only colorDiamondsResponse is present, or a general product whose categoryType decides
 * between an attribute line and a blank parameter line. Each branch sets the visibility of both
 * the parameter text and the attribute block, so a recycled row never keeps the layout of the item
 * it showed before.
 */
package com.welvario.app.ui.adapter

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.welvario.app.R
import com.welvario.app.bean.GoodsBean

import com.chad.library.adapter.base.module.LoadMoreModule

class LoseShopAdapter(layoutResId: Int) :
    BaseQuickAdapter<GoodsBean, BaseViewHolder>(layoutResId) , LoadMoreModule{

    override fun convert(holder: BaseViewHolder, item: GoodsBean) {
        val lostGoodsDiamondSize = holder.getView<TextView>(R.id.lose_goods_diamond_size)
        val lostGoodsParameter = holder.getView<TextView>(R.id.lose_goods_parameter)
        val llLostGoodsModel = holder.getView<LinearLayout>(R.id.ll_lose_goods_model)
        val ivLoseMainImgIcon = holder.getView<ImageView>(R.id.lose_goods_icon)

        ivLoseMainImgIcon.alpha = 0.5f//设置图片半透明

        val diamRes = item.diamondsResponse
        val colorDiamRes = item.colorDiamondsResponse

        // These defaults are written first because each branch overwrites only what it needs: the
        // coloured-diamond branch replaces the type name, and only one general branch fills in the
        // attribute text.
        holder.setText(R.id.lose_goods_type_name,item.categoryName)
        holder.setText(R.id.lose_goods_diamond_attr,"")

        if (diamRes != null){//裸钻
            lostGoodsParameter.visibility = View.VISIBLE
            llLostGoodsModel.visibility = View.GONE

            Glide.with(context).load(diamRes.thumbnailImg).into(ivLoseMainImgIcon)//裸钻图片
            // For example, a shape name of "Round" with a weight of 0.5 gives "Round 0.5克拉".
            holder.setText(R.id.lose_goods_name,diamRes.shapeName+" "+diamRes.weight.toString()+"克拉")
            lostGoodsParameter.text = diamRes.color+"色 "+diamRes.clarity+"净度 "+diamRes.cutGrade+"切工 "+diamRes.fluorescenceIntensity+"荧光"
        }  else if(colorDiamRes != null){//彩钻

            lostGoodsParameter.visibility = View.VISIBLE
            llLostGoodsModel.visibility = View.GONE

            lostGoodsParameter.text = ""
            holder.setText(R.id.lose_goods_name,colorDiamRes.shapeName+" "+colorDiamRes.weight.toString()+"克拉")
                .setText(R.id.lose_goods_type_name,item.categoryName+" "+colorDiamRes.color+"色 "+colorDiamRes.clarity+"净度 "+colorDiamRes.cutGrade+"切工 "+colorDiamRes.fluorescenceIntensity+"荧光")

            // If the main image fails to load, the diamond placeholder is shown instead.
            Glide.with(context).load(item.mainImg)
                .error(
                    R.mipmap.diamond)
                .into(ivLoseMainImgIcon)//彩钻图片
        } else{

            val attrStrB = StringBuilder()
            val categoryType = item.categoryType

            // Category "2" shows a blank parameter line; every other category lists its SKU
            // attributes and hides the diamond size view.
            if (categoryType != "2"){
                lostGoodsParameter.visibility = View.GONE
                llLostGoodsModel.visibility = View.VISIBLE

                lostGoodsDiamondSize.visibility = View.GONE

                var attrIndex = 0
                for (attrb in item.prodSkuAttrMap) {
                    // Attributes with the code DiamondsShape are skipped; with Size=M and
                    // Color=Red the text becomes "Size:M Color:Red".
                    if (attrb.attrCode != "DiamondsShape"){
                        if (attrIndex == 0){
                            attrStrB.append(attrb.attrName+":",attrb.attrValueName)
                        }else{
                            attrStrB.append(" "+attrb.attrName+":",attrb.attrValueName)
                        }
                        // attrIndex counts only written attributes, so only the first written
                        // attribute has no leading space.
                        attrIndex ++
                    }
                }
                holder.setText(R.id.lose_goods_diamond_attr,attrStrB)

                Glide.with(context).load(item.mainImg).into(ivLoseMainImgIcon)
            } else{
                lostGoodsParameter.visibility = View.VISIBLE
                llLostGoodsModel.visibility = View.GONE
                lostGoodsParameter.text = ""

                Glide.with(context).load(item.mainImg).into(ivLoseMainImgIcon)
            }
            // Every general product uses prodName as its title, whichever category branch ran.
            holder.setText(R.id.lose_goods_name,item.prodName)
        }
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }
}
