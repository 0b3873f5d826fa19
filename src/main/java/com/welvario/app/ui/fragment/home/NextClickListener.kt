/*
 * Singleton click listener posting "钻石下一步", which CustomizationContainerFragment handles to
 * advance past the diamond step.
 */
package com.welvario.app.ui.fragment.home

import android.view.View
import org.greenrobot.eventbus.EventBus

object NextClickListener : View.OnClickListener {
    override fun onClick(v: View?) {
        EventBus.getDefault().post("钻石下一步")
    }
}
