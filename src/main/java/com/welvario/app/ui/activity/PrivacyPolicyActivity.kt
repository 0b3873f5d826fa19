/*
 * Opens the user agreement and the privacy policy as web pages. Agreeing moves on to GuideActivity
 * and closes this screen, while disagreeing only closes it.
 */
package com.welvario.app.ui.activity

import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import app.config.DiamondConfig
import app.util.openWebPage
import com.welvario.app.R
import com.welvario.app.base.BaseActivity
import com.welvario.app.base.BaseViewModel

/**
 * First-run consent: the user agrees to the user agreement and privacy policy before the guide.
 */
class PrivacyPolicyActivity : BaseActivity<BaseViewModel>() {

    override fun layoutId() = R.layout.activity_privacy_policy

    override fun initView(savedInstanceState: Bundle?) {
        findViewById<TextView>(R.id.tv_user_protocol).setOnClickListener {
            openWebPage(this, "用户协议", DiamondConfig.agreementUrl)
        }
        findViewById<TextView>(R.id.tv_policy).setOnClickListener {
            openWebPage(this, "隐私政策", DiamondConfig.privacyUrl)
        }
        findViewById<TextView>(R.id.tv_agree).setOnClickListener {
            // Calling finish after starting the guide takes this screen off the back stack, so
            // pressing back from the guide does not return here.
            startActivity(Intent(this, GuideActivity::class.java))
            finish()
        }
        findViewById<TextView>(R.id.tv_disagree).setOnClickListener { finish() }
    }
}
