/*
 * Plain Activity that shows activity_empty with fixed values in its WeightRuleView and BubbleView.
 */
package com.welvario.app.ui.activity

import android.app.Activity
import android.os.Bundle
import com.welvario.app.R
import com.welvario.app.view.BubbleView
import com.welvario.app.view.WeightRuleView

class EmptyActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_empty)
        findViewById<WeightRuleView>(R.id.wrv).setWeight(3f)
        findViewById<BubbleView>(R.id.bubbleView).setContent("深蓝", 2, 9)
    }
}
