package com.welvario.app.callback

/**
 * Receives the back key while MainActivity intercepts it.
 */
interface OnBackClickListener {
    fun onBackClick()
}
