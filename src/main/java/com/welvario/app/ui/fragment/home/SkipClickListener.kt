/*
 * Singleton click listener posting "钻石跳过", a string that matches no branch in
 * CustomizationContainerFragment.onGetMessage.
 */
package com.welvario.app.ui.fragment.home

import android.view.View
import org.greenrobot.eventbus.EventBus

object SkipClickListener : View.OnClickListener {
    override fun onClick(v: View?) {
        EventBus.getDefault().post("钻石跳过")
    }
}
