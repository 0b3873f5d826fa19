package com.shop.app.widget.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.welvario.app.R
import com.welvario.app.bean.OrderWindow

/**
 * The window shown after a payment: the order window's image, closed by its close button or a tap
 * outside.
 */
class OrderWindowDialog(private val orderWindow: OrderWindow, context: Context) :
    Dialog(context, R.style.DialogNoPaddingTheme) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_order_window)
        Glide.with(context).load(orderWindow.imgUrl).into(findViewById<ImageView>(R.id.iv_order_window))
        findViewById<ImageView>(R.id.iv_order_window_close).setOnClickListener { dismiss() }
    }
}
