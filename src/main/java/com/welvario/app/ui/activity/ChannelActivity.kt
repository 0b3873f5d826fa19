/*
 * Lets a user pick a channel from a two-column grid and submit it. Channels load at startup, and
 * the first one is pre-checked. Either button sends updateChannel for the checked items. When the
 * registration result succeeds, the screen opens MainActivity on a fresh task and clears the
 * register-new flag. If the choose-diamond button was used, it also opens the strategy web page
 * and then finishes.
 */
package com.welvario.app.ui.activity

import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.util.ChannelUtils
import app.util.TheiaStorage
import app.diamond.ChannelViewModel
import com.welvario.app.R
import com.welvario.app.base.BaseActivity
import com.welvario.app.base.BaseResultData
import com.welvario.app.bean.ChannelBean
import com.welvario.app.ui.adapter.ChannelAdapter

class ChannelActivity : BaseActivity<ChannelViewModel>() {
    private lateinit var mAdapter: ChannelAdapter
    private var openStrategy = false
    override fun layoutId(): Int {
        return R.layout.activity_channel

    }
    /**
     * With back disabled, the only way off this screen is a successful submit.
     */
    override fun onBackPressed() {
        // 屏蔽返回键
    }
    private fun observeData() {
        mViewModel.registerResult.observe(this, Observer<BaseResultData<Any>> {
            dismissLoadingDialog()
            if (it.code == "00000") {
               // NEW_TASK together with CLEAR_TASK removes this activity from the back stack, so
               // the user cannot return here.
               startActivity(Intent(this@ChannelActivity, MainActivity::class.java).putExtra("index", 0).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
                TheiaStorage.setRegisterNew(false)
                // Only tv_select sets openStrategy, and nothing resets it. If a select attempt
                // fails and the shop button is pressed later, the strategy page still opens.
                if (openStrategy) {
                    TheiaStorage.setChannelEnter(true)
                    startActivity(Intent(this@ChannelActivity, WebActivity::class.java).putExtra("title", "选钻").putExtra("url", "https://h5-share.shop.example/strategy.html"))
                }
                finish()
            } else {
                showToast(it.msg)
            }
        })


        mViewModel.channelListResult.observe(this, Observer<BaseResultData<List<ChannelBean>>> {
            dismissLoadingDialog()
            if (it.code == "00000") {
                val data = it.data
                if (data != null && data.isNotEmpty()) {
                    // Pre-checking index 0 means that pressing a button straight after loading
                    // submits the first channel.
                    data[0].itemCheck = true
                    mAdapter.data = data.toMutableList()
                    mAdapter.notifyDataSetChanged()
                }
            } else {
                showToast(it.msg)
            }

        })
    }

    private fun loadChannels() {
        showLoadingDialog()
        mViewModel.loadChannels()
    }

    override fun initView(savedInstanceState: Bundle?) {
        // The channel is set on the view model before any request, so later update calls can read
        // it.
        mViewModel.registerChannel = ChannelUtils.getChannel(this)
        mAdapter = ChannelAdapter(R.layout.item_channel)
        findViewById<TextView>(R.id.tv_shop).setOnClickListener {
            // Every checked item sends its own updateChannel. If nothing is checked or the list is
            // empty, the click does nothing.
            for (bean in mAdapter.data) {
                if (bean.itemCheck) {
                    showLoadingDialog()
                    mViewModel.updateChannel(bean.channelType)
                }
            }
        }
        //去选钻
        findViewById<TextView>(R.id.tv_select).setOnClickListener {
            for (bean in mAdapter.data) {
                if (bean.itemCheck) {
                    showLoadingDialog()
                    openStrategy = true
                    mViewModel.updateChannel(bean.channelType)
                }
            }
        }
        findViewById<RecyclerView>(R.id.rl_in).layoutManager = GridLayoutManager(this, 2)
        findViewById<RecyclerView>(R.id.rl_in).adapter = mAdapter
        loadChannels()
        observeData()
    }
}
