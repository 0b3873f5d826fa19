/*
 * Runs a three-step ring customization flow (choose diamond, choose ring mount, DIY) inside one
 * child container and keeps the step header in sync with it. initView reads the diamond and
 * pattern selections cached in TheiaStorage, picks the first child fragment to show and wires
 * clicks on the three step labels. onGetMessage handles EventBus strings from the children to tick
 * steps and move on. firstStepId and secondStepId hold the selected ids, with 0 meaning the step
 * is not done, and currentStep holds the child on screen. Click handlers and events both read and
 * write these fields, and onDestroy unregisters the subscriber and clears the cached selections.
 */
package com.welvario.app.ui.fragment.home

import android.graphics.Color
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import app.util.TheiaStorage
import app.ui.bespeak.DiamondSearchViewModel
import com.welvario.app.R
import com.welvario.app.base.BaseFragment
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class CustomizationContainerFragment : BaseFragment<DiamondSearchViewModel>() {
    override fun layoutId(): Int = R.layout.fragment_customization_container

    /**
     * Id of the cached diamond once step one is done, and 0 otherwise; step three opens only when
     * this and secondStepId are both nonzero.
     */
    private var firstStepId = 0
    /**
     * prodId of the cached pattern once step two is done, and 0 otherwise.
     */
    private var secondStepId = 0
    /**
     * Which child is in container_item (1 to 3); the label click handlers do nothing when the
     * tapped step already matches.
     */
    private var currentStep = 1

    override fun initView(rootView: View) {
        // EventBus throws if the same subscriber is registered twice, so the check lets initView
        // run again on this instance.
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this)

        TheiaStorage.setCustomizationType("1")

        requireView().findViewById<TextView>(R.id.first_steps_name).text = "选择钻石"
        requireView().findViewById<TextView>(R.id.second_steps_name).text = "选择戒托"
        requireView().findViewById<TextView>(R.id.three_steps_name).text = "DIY定制"

        val toolbar = requireView().findViewById<Toolbar>(R.id.toolbar)
        requireView().findViewById<TextView>(R.id.toolbar_title).text = "定制我的钻戒"

        val oldDiamondBean = TheiaStorage.getDiamondData()
        val oldPatternBean = TheiaStorage.getPatternData()
        currentStep = 1
        // The branches are checked in order. When both a diamond and a pattern are cached, only
        // the diamond branch runs, secondStepId stays 0 and the flow resumes at step one.
        if (oldDiamondBean == null && oldPatternBean == null) {
            // 没有缓存数据，选择钻石
            childFragmentManager.beginTransaction()
                .replace(R.id.container_item, CustomizationOneFragment())
                .commit()
        } else if (oldDiamondBean != null) {
            // 有缓存钻石，标记第一步已完成
            firstStepId = oldDiamondBean.id
            // An id of 0 counts as no selection, so the tick and highlight are applied only for a
            // real id.
            if (firstStepId != 0) {
                requireView().findViewById<TextView>(R.id.first_steps).text = "√"
                selectFirstStep()
            }
            childFragmentManager.beginTransaction()
                .replace(R.id.container_item, CustomizationOneFragment())
                .commit()

        } else if (oldPatternBean != null) {
            // 有缓存戒托，标记第二步并进入选择戒托
            secondStepId = oldPatternBean.prodId
            // The flow resumes on step two, so that step is highlighted and step one is styled as
            // inactive.
            if (secondStepId != 0) {
                requireView().findViewById<TextView>(R.id.second_steps).text = "√"
                selectSecondStep()
                deselectFirstStep()
            }
            currentStep = 2
            childFragmentManager.beginTransaction()
                .replace(R.id.container_item, CustomizationTwoFragment())
                .commit()
        }

        // 第一步个tag点击
        requireView().findViewById<TextView>(R.id.first_steps_name).setOnClickListener {
            if (currentStep != 1) {
                currentStep = 1
                // Only steps without a selection change style here; a completed step keeps its "√"
                // and its current look.
                if (firstStepId == 0) selectFirstStep()
                if (secondStepId == 0) deselectSecondStep()
                deselectThirdStep()
                childFragmentManager.beginTransaction()
                    .replace(R.id.container_item, CustomizationOneFragment())
                    .commit()
            }
        }
        // 第二步个tag点击
        requireView().findViewById<TextView>(R.id.second_steps_name).setOnClickListener {
            if (currentStep != 2) {
                currentStep = 2
                if (firstStepId == 0) deselectFirstStep()
                if (secondStepId == 0) selectSecondStep()
                deselectThirdStep()
                childFragmentManager.beginTransaction()
                    .replace(R.id.container_item, CustomizationTwoFragment())
                    .commit()
            }
        }
        // 第三步个tag点击
        requireView().findViewById<TextView>(R.id.three_steps_name).setOnClickListener {
            // currentStep becomes 3 even when the check below fails, in which case the container
            // keeps its old child.
            if (currentStep != 3) {
                currentStep = 3
                if (firstStepId != 0 && secondStepId != 0) {
                    selectThirdStep()
                    childFragmentManager.beginTransaction()
                        .replace(R.id.container_item, CustomizationThreeFragment())
                        .commit()
                }
            }
        }
    }

    /**
     * 选择钻石
     */
    private fun selectFirstStep() {
        // Selected look: a black circle on the number badge and a black rectangle on the label,
        // both with light text. Every lookup goes through requireView, which throws if the
        // fragment has no view, so these helpers may only run while the view exists.
        requireView().findViewById<TextView>(R.id.first_steps)
            .setBackgroundResource(R.drawable.black_circular_shape)
        requireView().findViewById<TextView>(R.id.first_steps).setTextColor(
            Color.parseColor("#DCDEE5")
        )
        requireView().findViewById<TextView>(R.id.first_steps_name)
            .setBackgroundResource(R.drawable.black_rectangle_shape)
        requireView().findViewById<TextView>(R.id.first_steps_name).setTextColor(
            Color.parseColor("#DCDEE5")
        )
    }
    /**
     * Inactive look, the reverse of selectFirstStep: white shapes with dark text.
     */
    private fun deselectFirstStep() {
        requireView().findViewById<TextView>(R.id.first_steps)
            .setBackgroundResource(R.drawable.white_circular_shape)
        requireView().findViewById<TextView>(R.id.first_steps).setTextColor(
            Color.parseColor("#2F2D3A")
        )
        requireView().findViewById<TextView>(R.id.first_steps_name)
            .setBackgroundResource(R.drawable.white_rectangle_shape)
        requireView().findViewById<TextView>(R.id.first_steps_name).setTextColor(
            Color.parseColor("#2F2D3A")
        )
    }

    /**
     * 选择戒托
     */
    private fun selectSecondStep() {
        requireView().findViewById<TextView>(R.id.second_steps)
            .setBackgroundResource(R.drawable.black_circular_shape)
        requireView().findViewById<TextView>(R.id.second_steps).setTextColor(
            Color.parseColor("#DCDEE5")
        )
        requireView().findViewById<TextView>(R.id.second_steps_name)
            .setBackgroundResource(R.drawable.black_rectangle_shape)
        requireView().findViewById<TextView>(R.id.second_steps_name).setTextColor(
            Color.parseColor("#DCDEE5")
        )
    }
    private fun deselectSecondStep() {
        requireView().findViewById<TextView>(R.id.second_steps)
            .setBackgroundResource(R.drawable.white_circular_shape)
        requireView().findViewById<TextView>(R.id.second_steps).setTextColor(
            Color.parseColor("#2F2D3A")
        )
        requireView().findViewById<TextView>(R.id.second_steps_name)
            .setBackgroundResource(R.drawable.white_rectangle_shape)
        requireView().findViewById<TextView>(R.id.second_steps_name).setTextColor(
            Color.parseColor("#2F2D3A")
        )
    }

    /**
     * 选择DIY
     */
    private fun selectThirdStep() {
        requireView().findViewById<TextView>(R.id.three_steps)
            .setBackgroundResource(R.drawable.black_circular_shape)
        requireView().findViewById<TextView>(R.id.three_steps).setTextColor(
            Color.parseColor("#DCDEE5")
        )
        requireView().findViewById<TextView>(R.id.three_steps_name)
            .setBackgroundResource(R.drawable.black_rectangle_shape)
        requireView().findViewById<TextView>(R.id.three_steps_name).setTextColor(
            Color.parseColor("#DCDEE5")
        )
    }
    private fun deselectThirdStep() {
        requireView().findViewById<TextView>(R.id.three_steps)
            .setBackgroundResource(R.drawable.white_circular_shape)
        requireView().findViewById<TextView>(R.id.three_steps).setTextColor(
            Color.parseColor("#2F2D3A")
        )
        requireView().findViewById<TextView>(R.id.three_steps_name)
            .setBackgroundResource(R.drawable.white_rectangle_shape)
        requireView().findViewById<TextView>(R.id.three_steps_name).setTextColor(
            Color.parseColor("#2F2D3A")
        )
    }

    /**
     * Registration in initView is undone here, and every cached selection is cleared: diamond,
     * pattern, SKU, DIY and image data become null, the shape becomes empty and both entry types
     * return to "1".
     */
    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
        TheiaStorage.setDiamondData(null)
        TheiaStorage.setPatternData(null)
        TheiaStorage.setPatternSkuData(null)
        TheiaStorage.setDIYData(null)
        TheiaStorage.setImageData(null)
        TheiaStorage.setShapeData("")
        TheiaStorage.setPatternEntryType("1")
        TheiaStorage.setDiamondEntryType("1")
    }

    /**
     * Delivered on the main thread because the handler changes views. It receives every String
     * posted on the default bus, and any string that matches no branch is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onGetMessage(msg: String) {
        // Storage is read when the event arrives, so the sender must cache its selection before
        // posting.
        val oldDiamondBean = TheiaStorage.getDiamondData()
        val oldPatternBean = TheiaStorage.getPatternData()
        when (msg) {
            "钻石下一步" -> {
                firstStepId = if (oldDiamondBean != null) oldDiamondBean.id else 0
                if (firstStepId != 0) requireView().findViewById<TextView>(R.id.first_steps).text = "√"

                // A cached pattern means both choices exist, so the flow skips to DIY. Example:
                // diamond id 5 with a cached pattern of prodId 9 gives firstStepId 5, secondStepId
                // 9 and currentStep 3.
                if (oldPatternBean != null) {
                    // 已选好钻石和戒托，则应该到DIY
                    secondStepId = TheiaStorage.getPatternData()!!.prodId
                    selectThirdStep()
                    currentStep = 3
                    childFragmentManager.beginTransaction()
                        .replace(R.id.container_item, CustomizationThreeFragment())
                        .commit()
                } else {
                    // Without a pattern the flow goes to step two; the step one styling is left as
                    // it is.
                    selectSecondStep()
                    currentStep = 2
                    childFragmentManager.beginTransaction()
                        .replace(R.id.container_item, CustomizationTwoFragment())
                        .commit()
                }
            }
            "戒托下一步" -> {
                // This branch requires a cached pattern; with none, the !! throws a
                // NullPointerException.
                secondStepId = oldPatternBean!!.prodId
                if (secondStepId != 0) requireView().findViewById<TextView>(R.id.second_steps).text = "√"

                // Mirrors the diamond case: with a diamond cached it goes to DIY, otherwise back
                // to step one.
                if (oldDiamondBean != null) {
                    // 已选好钻石和戒托，则应该到DIY
                    secondStepId = TheiaStorage.getPatternData()!!.prodId
                    selectThirdStep()
                    currentStep = 3
                    childFragmentManager.beginTransaction()
                        .replace(R.id.container_item, CustomizationThreeFragment())
                        .commit()
                } else {
                    selectFirstStep()
                    currentStep = 1
                    childFragmentManager.beginTransaction()
                        .replace(R.id.container_item, CustomizationOneFragment())
                        .commit()
                }
            }
            "重置" -> {
                // 钻石和戒托步骤重置
                firstStepId = 0
                secondStepId = 0
                // Restores the step numbers in place of the ticks and unhighlights step two;
                // currentStep and the step one styling do not change.
                requireView().findViewById<TextView>(R.id.first_steps).text = "1"
                requireView().findViewById<TextView>(R.id.second_steps).text = "2"
                deselectSecondStep()
            }
            "重新筛选" -> {
                // Clears only the diamond step, so a selected pattern stays counted.
                firstStepId = 0

                requireView().findViewById<TextView>(R.id.first_steps).text = "1"
                selectFirstStep()
            }
            "重新选择" -> {
                // Clears only the pattern step and highlights it again; firstStepId is kept.
                secondStepId = 0
                requireView().findViewById<TextView>(R.id.second_steps).text = "2"
                selectSecondStep()
            }
        }
    }

    /**
     * This fragment's own onGetMessage also receives the posted string, but no branch matches it
     * there.
     */
    override fun onStop() {
        super.onStop()
        EventBus.getDefault().post("diamondDetailBtnCanClick")
    }
}
