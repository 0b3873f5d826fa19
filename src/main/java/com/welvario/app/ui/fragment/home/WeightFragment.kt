/*
 * Shows one tab's weight on a WeightRuleView: the tab is kept in the arguments, initView reads its
 * value as a number and passes it to the view, and onDestroyView asks the same view to recycle its
 * bitmaps.
 */
package com.welvario.app.ui.fragment.home

import android.view.View
import androidx.core.os.bundleOf
import com.welvario.app.R
import com.welvario.app.base.BaseFragment
import com.welvario.app.bean.TabBean
import com.welvario.app.view.WeightRuleView
import app.ui.bespeak.DiamondSearchViewModel

class WeightFragment() :
    BaseFragment<DiamondSearchViewModel>() {

    // The tab is kept in the arguments, so a page that the system restores still has it.
    constructor(tabBean: TabBean) : this() { arguments = bundleOf("tabBean" to tabBean) }
    val tabBean get() = requireArguments().getSerializable("tabBean") as TabBean

    override fun layoutId(): Int {
        return R.layout.fragment_weight
    }

    override fun initView(rootView: View) {
        // A value that is null or not a Number falls back to 0f, so a missing weight draws as zero
        // instead of throwing.
        val value = tabBean.value as? Number ?: 0f
        val weightValue = value.toFloat()
        requireView().findViewById<WeightRuleView>(R.id.wrv).setWeight(weightValue)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        requireView().findViewById<WeightRuleView>(R.id.wrv).recycleBitmaps()
    }

}
