/*
 * Renders points-history rows with a title, a time, a category icon and a signed amount, and
 * LoadMoreModule lets the list page in more records. convert gets the icon from statusToIcon and
 * picks the sign and colour from changeType.
 */
package com.welvario.app.ui.adapter

import android.graphics.Color
import android.widget.TextView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.welvario.app.R
import com.welvario.app.bean.IntegralBean

import com.chad.library.adapter.base.module.LoadMoreModule

class IntegralAdapter(layoutResId: Int) :
    BaseQuickAdapter<IntegralBean, BaseViewHolder>(layoutResId) , LoadMoreModule {

    override fun convert(holder: BaseViewHolder, item: IntegralBean) {
        holder.setText(R.id.tv_integral_title,item.remark)
            .setText(R.id.tv_integral_time,item.ctime)
            .setImageResource(R.id.iv_integral_icon,statusToIcon(item.category))
        val tvNum = holder.getView<TextView>(R.id.tv_integral_number)
        // When changeType is 1, a changeCount of 20 shows as "+20" in dark text; any other
        // changeType shows "-20" in red.
        if (item.changeType == 1){
            tvNum.text = "+"+item.changeCount
            tvNum.setTextColor(Color.parseColor("#2F2D3A"))
        }else{
            tvNum.text = "-"+item.changeCount
            tvNum.setTextColor(Color.parseColor("#D65454"))
        }
    }

    /**
     * Categories 2, 3 and 4 each get their own icon; every other value, including unknown ones,
     * falls back to the login icon.
     */
    private fun statusToIcon(status:Int): Int {
        return when (status) {
            2 -> R.mipmap.integral_invite_icon
            3 -> R.mipmap.integral_order_icon
            4 -> R.mipmap.integral_provide_icon
            else -> R.mipmap.integral_login_icon
        }
    }
}
