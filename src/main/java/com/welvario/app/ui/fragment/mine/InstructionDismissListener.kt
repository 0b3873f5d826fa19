package com.welvario.app.ui.fragment.mine

import d.l.b.f.c_2

object InstructionDismissListener : c_2 {
    /**
     * Does nothing when called.
     */
    override fun a() {
    }

}
