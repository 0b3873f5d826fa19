/*
 * Renders withdrawal history rows, turning each record's numeric status into a label, a timestamp
 * and a formatted amount whose prefix and color depend on that status.
 */
package com.welvario.app.ui.adapter

import android.graphics.Color
import android.widget.TextView

import androidx.annotation.LayoutRes

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.welvario.app.R
import com.welvario.app.bean.WithdrawDetailBean

import com.chad.library.adapter.base.module.LoadMoreModule

import app.util.formatDecimal

import java.math.BigDecimal

class WithdrawDetailAdapter(@LayoutRes layoutResId:Int):
    BaseQuickAdapter<WithdrawDetailBean,BaseViewHolder>(layoutResId),LoadMoreModule {
    override fun convert(holder: BaseViewHolder, item: WithdrawDetailBean) {
        val status = holder.getView<TextView>(R.id.withdraw_status)
        val amount = holder.getView<TextView>(R.id.withdraw_amount)
        val time = holder.getView<TextView>(R.id.withdraw_time)
        // Only status 0 and 2 fill the views. Any other value clears them.
        when(item.status){
            // Status 0 shows the application time ctime and a ¥-prefixed amount in dark grey.
            0 -> {
                status.text = "申请提现"
                time.text = item.ctime
                amount.text = "¥"+ formatDecimal(BigDecimal(item.amount.toString()))
                amount.setTextColor(Color.parseColor("#333333"))
            }
            // Status 2 shows transferTime instead and marks the amount with a leading minus sign
            // in green.
            2 ->{
                status.text = "提现成功"
                time.text = item.transferTime
                amount.text ="-"+ formatDecimal(BigDecimal(item.amount.toString()))
                amount.setTextColor(Color.parseColor("#64BC0D"))
            }
            else -> {
                status.text = ""
                time.text = ""
                amount.text = ""
                // The color is reset as well, because a recycled row may still carry the green
                // from a status 2 item.
                amount.setTextColor(Color.parseColor("#333333"))
            }
        }
    }
}
