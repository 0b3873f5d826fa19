/*
 * Confirm callback for the coupon instructions popup that performs no action.
 */
package com.welvario.app.ui.fragment.mine

import com.lxj.xpopup.interfaces.OnConfirmListener

object InstructionDismissListener : OnConfirmListener {
    override fun onConfirm() {
    }

}
