package com.welvario.app.widget

import android.os.CountDownTimer
import android.widget.TextView

/**
 * Counts down on the "get code" text: disabled and showing the seconds left while running, then
 * enabled again with its text restored.
 */
class CountDownTimerButton(private val textView: TextView, millisInFuture: Long, countDownInterval: Long) :
    CountDownTimer(millisInFuture, countDownInterval) {
    private val text = textView.text

    override fun onTick(millisUntilFinished: Long) {
        textView.isEnabled = false
        textView.text = "${millisUntilFinished / 1000}s"
    }

    override fun onFinish() {
        textView.isEnabled = true
        textView.text = text
    }
}
