/*
 * Hosts a three-step customization flow in R.id.container_item, swapping IndividuationOneFragment
 * (step 1), CustomizationOneFragment (step 2) and CustomizationThreeFragment (step 3) into it.
 * Where the flow starts and which step it may move to depend on the diamond and image data kept in
 * TheiaStorage, plus the local step and diamondId fields. Moves come from taps on the step labels
 * and from String events on EventBus; both paths restyle the step markers through the paired
 * active/inactive helpers. initView registers on EventBus. onDestroy unregisters and clears the
 * shared TheiaStorage state.
 */
package com.welvario.app.ui.fragment.home

import android.graphics.Color
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import app.ui.bespeak.DiamondSearchViewModel
import app.util.TheiaStorage
import com.growingio.android.sdk.autoburry.VdsAgent
import com.growingio.android.sdk.instrumentation.Instrumented
import com.welvario.app.R
import com.welvario.app.base.BaseFragment
import com.welvario.app.bean.IndividuationImageBean
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class IndividuationContainerFragment : BaseFragment<DiamondSearchViewModel>() {
    /**
     * Id of the chosen diamond, copied from TheiaStorage; 0 means no diamond, and the step-1,
     * step-2 and step-3 taps check it to decide how the second marker is styled.
     */
    private var diamondId: Int = 0
    /**
     * Step currently shown, 1 to 3; a tap on the label of this step is ignored.
     */
    private var step: Int = 1
    /**
     * Reloaded from TheiaStorage.getImageData() at the start of every tap handler and every
     * EventBus message, so it always reflects the child fragments' latest writes.
     */
    private var imageBean = IndividuationImageBean()

    override fun layoutId(): Int {
        return R.layout.fragment_customization_container
    }

    override fun initView(rootView: View) {
        // The check keeps a second initView on the same instance from registering twice, which
        // EventBus rejects with an exception.
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this)
        TheiaStorage.setCustomizationType("2")

        requireView().findViewById<TextView>(R.id.first_steps_name).text = "上传图片"
        requireView().findViewById<TextView>(R.id.second_steps_name).text = "选择钻石"
        requireView().findViewById<TextView>(R.id.three_steps_name).text = "DIY定制"
        val toolbar = requireView().findViewById<Toolbar>(R.id.toolbar)
        requireView().findViewById<TextView>(R.id.toolbar_title).text = "定制我的钻戒"

        // Stored diamond data picks the opening step: with data the flow opens on step 2, without
        // it on step 1.
        val bean = TheiaStorage.getDiamondData()
        if (bean != null) {
            diamondId = bean.id
            // A stored bean with id 0 still opens step 2 but leaves the markers' text and styling
            // untouched.
            if (diamondId != 0) {
                requireView().findViewById<TextView>(R.id.second_steps).text = "√"
                setSecondStepActive()
                setFirstStepInactive()
            }
            step = 2
            val transaction = childFragmentManager.beginTransaction()
            val fragment = CustomizationOneFragment()
            val replaced = transaction.replace(R.id.container_item, fragment)
            // Reports the replace to VdsAgent; the transaction is committed by the next line.
            VdsAgent.onFragmentTransactionReplace(transaction, R.id.container_item, fragment, replaced)
            replaced.commit()
        } else {
            // No diamond data, so step keeps its initial value 1.
            val transaction = childFragmentManager.beginTransaction()
            val fragment = IndividuationOneFragment()
            val replaced = transaction.replace(R.id.container_item, fragment)
            VdsAgent.onFragmentTransactionReplace(transaction, R.id.container_item, fragment, replaced)
            replaced.commit()
        }

        requireView().findViewById<TextView>(R.id.first_steps_name).setOnClickListener(object : View.OnClickListener {
            @Instrumented
            override fun onClick(v: View?) {
                VdsAgent.onClick(this, v)
                // TheiaStorage.getImageData() must be set before any step label is tapped; the !! throws
                // otherwise.
                imageBean = TheiaStorage.getImageData()!!
                // Returning to step 1 keeps the second marker highlighted when a diamond is
                // chosen, so its check mark stays visible.
                if (step != 1) {
                    step = 1
                    setFirstStepActive()
                    if (diamondId == 0) {
                        setSecondStepInactive()
                    }
                    setThirdStepInactive()
                    val transaction = childFragmentManager.beginTransaction()
                    val fragment = IndividuationOneFragment()
                    val replaced = transaction.replace(R.id.container_item, fragment)
                    VdsAgent.onFragmentTransactionReplace(transaction, R.id.container_item, fragment, replaced)
                    replaced.commit()
                }
            }
        })
        requireView().findViewById<TextView>(R.id.second_steps_name).setOnClickListener(object : View.OnClickListener {
            @Instrumented
            override fun onClick(v: View?) {
                VdsAgent.onClick(this, v)
                // Same precondition as the first label: image data must already be stored, or the
                // !! throws.
                imageBean = TheiaStorage.getImageData()!!
                if (step != 2) {
                    step = 2

                    // Step one counts as done only with more than one image: size 2 shows "√",
                    // size 1 shows "1".
                    if (imageBean.image.size > 1) {
                        requireView().findViewById<TextView>(R.id.first_steps).text = "√"
                    } else {
                        requireView().findViewById<TextView>(R.id.first_steps).text = "1"
                    }
                    if (imageBean.image.size > 1) {
                        setFirstStepActive()
                    } else {
                        // With at most one image, step one is still highlighted once num or
                        // quality is non-empty; only both empty leaves it inactive.
                        if (imageBean.num == "" && imageBean.quality == "") {
                            setFirstStepInactive()
                        } else {
                            setFirstStepActive()
                        }
                    }

                    // With a chosen diamond the second marker's styling is left as it already was.
                    if (diamondId == 0) {
                        setSecondStepActive()
                    }
                    setThirdStepInactive()
                    val transaction = childFragmentManager.beginTransaction()
                    val fragment = CustomizationOneFragment()
                    val replaced = transaction.replace(R.id.container_item, fragment)
                    VdsAgent.onFragmentTransactionReplace(transaction, R.id.container_item, fragment, replaced)
                    replaced.commit()
                }
            }
        })
        requireView().findViewById<TextView>(R.id.three_steps_name).setOnClickListener(object : View.OnClickListener {
            @Instrumented
            override fun onClick(v: View?) {
                VdsAgent.onClick(this, v)
                imageBean = TheiaStorage.getImageData()!!
                // Step 3 opens only with more than one image; with 0 or 1 the tap changes nothing,
                // not even step.
                if (step != 3) {
                    if (imageBean.image.size > 1) {
                        step = 3
                        requireView().findViewById<TextView>(R.id.first_steps).text = "√"
                        // The second marker shows whether a diamond is chosen rather than which
                        // step is current.
                        if (diamondId != 0) {
                            setSecondStepActive()
                        } else {
                            setSecondStepInactive()
                        }
                        setThirdStepActive()
                        val transaction = childFragmentManager.beginTransaction()
                        val fragment = CustomizationThreeFragment()
                        val replaced = transaction.replace(R.id.container_item, fragment)
                        VdsAgent.onFragmentTransactionReplace(transaction, R.id.container_item, fragment, replaced)
                        replaced.commit()
                    }
                }
            }
        })
    }

    /**
     * Clears the shared TheiaStorage flow state, so a new container with no diamondData starts at
     * IndividuationOneFragment.
     */
    override fun onDestroy() {
        super.onDestroy()
        // Unregistering here, not in onStop, keeps events arriving while the fragment is stopped
        // but not destroyed.
        EventBus.getDefault().unregister(this)
        TheiaStorage.setDiamondData(null)
        TheiaStorage.setPatternData(null)
        TheiaStorage.setDIYData(null)
        TheiaStorage.setImageData(null)
        TheiaStorage.setShapeData("")
    }

    /**
     * Receives every String posted on EventBus, on the main thread because the branches touch
     * views and commit transactions; strings that match no branch only refresh imageBean.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onGetMessage(msg: String) {
        // Runs before the message is matched, so image data must be stored for any String event,
        // handled or not.
        imageBean = TheiaStorage.getImageData()!!
        val bean = TheiaStorage.getDiamondData()
        // The diamond-step "next" message needs stored diamond data (the !! throws otherwise); it
        // then goes to step 3 if there is at least one image, else back to step 1.
        if (msg == "钻石下一步") {
            diamondId = bean!!.id
            if (diamondId != 0) {
                requireView().findViewById<TextView>(R.id.second_steps).text = "√"
            }
            // This branch needs only one image (size > 0), while the tap handlers and the skip
            // branch need more than one.
            if (imageBean.image.size > 0) {
                setThirdStepActive()
                step = 3
                val transaction = childFragmentManager.beginTransaction()
                val fragment = CustomizationThreeFragment()
                val replaced = transaction.replace(R.id.container_item, fragment)
                VdsAgent.onFragmentTransactionReplace(transaction, R.id.container_item, fragment, replaced)
                replaced.commit()
            } else {
                setFirstStepActive()
                step = 1
                val transaction = childFragmentManager.beginTransaction()
                val fragment = IndividuationOneFragment()
                val replaced = transaction.replace(R.id.container_item, fragment)
                VdsAgent.onFragmentTransactionReplace(transaction, R.id.container_item, fragment, replaced)
                replaced.commit()
            }
        } else if (msg == "图片下一步") {
            // The check mark needs more than one image, but the move below happens either way.
            if (imageBean.image.size > 1) {
                requireView().findViewById<TextView>(R.id.first_steps).text = "√"
            }
            if (bean != null) {
                setThirdStepActive()
                step = 3
                val transaction = childFragmentManager.beginTransaction()
                val fragment = CustomizationThreeFragment()
                val replaced = transaction.replace(R.id.container_item, fragment)
                VdsAgent.onFragmentTransactionReplace(transaction, R.id.container_item, fragment, replaced)
                replaced.commit()
            } else {
                setSecondStepActive()
                step = 2
                val transaction = childFragmentManager.beginTransaction()
                val fragment = CustomizationOneFragment()
                val replaced = transaction.replace(R.id.container_item, fragment)
                VdsAgent.onFragmentTransactionReplace(transaction, R.id.container_item, fragment, replaced)
                replaced.commit()
            }
        } else if (msg == "钻石跳过") {
            if (imageBean.image.size > 1) {
                setThirdStepActive()
                step = 3
                val transaction = childFragmentManager.beginTransaction()
                val fragment = CustomizationThreeFragment()
                val replaced = transaction.replace(R.id.container_item, fragment)
                VdsAgent.onFragmentTransactionReplace(transaction, R.id.container_item, fragment, replaced)
                replaced.commit()
            } else {
                setFirstStepActive()
                step = 1
                val transaction = childFragmentManager.beginTransaction()
                val fragment = IndividuationOneFragment()
                val replaced = transaction.replace(R.id.container_item, fragment)
                VdsAgent.onFragmentTransactionReplace(transaction, R.id.container_item, fragment, replaced)
                replaced.commit()
            }
            setSecondStepInactive()
        } else if (msg == "重置") {
            diamondId = 0
            requireView().findViewById<TextView>(R.id.first_steps).text = "1"
            requireView().findViewById<TextView>(R.id.second_steps).text = "2"
            setFirstStepInactive()
        } else if (msg == "重新筛选") {
            diamondId = 0
            requireView().findViewById<TextView>(R.id.second_steps).text = "2"
            setSecondStepActive()
        }
    }

    override fun onStop() {
        super.onStop()
        // EventBus still holds this fragment here, so onGetMessage also receives this String,
        // matches no branch and only reloads image data.
        EventBus.getDefault().post("diamondDetailBtnCanClick")
    }

    /**
     * Active style: black shapes with light text on both the number marker and the label of one
     * step. Markers' text and step are not changed by any of these helpers.
     */
    private fun setFirstStepActive() {
        requireView().findViewById<TextView>(R.id.first_steps)
            .setBackgroundResource(R.drawable.black_circular_shape)
        requireView().findViewById<TextView>(R.id.first_steps)
            .setTextColor(Color.parseColor("#DCDEE5"))
        requireView().findViewById<TextView>(R.id.first_steps_name)
            .setBackgroundResource(R.drawable.black_rectangle_shape)
        requireView().findViewById<TextView>(R.id.first_steps_name)
            .setTextColor(Color.parseColor("#DCDEE5"))
    }

    /**
     * Inactive style: white shapes with dark text, the reverse of the active colors.
     */
    private fun setFirstStepInactive() {
        requireView().findViewById<TextView>(R.id.first_steps)
            .setBackgroundResource(R.drawable.white_circular_shape)
        requireView().findViewById<TextView>(R.id.first_steps)
            .setTextColor(Color.parseColor("#2F2D3A"))
        requireView().findViewById<TextView>(R.id.first_steps_name)
            .setBackgroundResource(R.drawable.white_rectangle_shape)
        requireView().findViewById<TextView>(R.id.first_steps_name)
            .setTextColor(Color.parseColor("#2F2D3A"))
    }

    /**
     * Same styling as the first step's helper, applied to the second marker and label.
     */
    private fun setSecondStepActive() {
        requireView().findViewById<TextView>(R.id.second_steps)
            .setBackgroundResource(R.drawable.black_circular_shape)
        requireView().findViewById<TextView>(R.id.second_steps)
            .setTextColor(Color.parseColor("#DCDEE5"))
        requireView().findViewById<TextView>(R.id.second_steps_name)
            .setBackgroundResource(R.drawable.black_rectangle_shape)
        requireView().findViewById<TextView>(R.id.second_steps_name)
            .setTextColor(Color.parseColor("#DCDEE5"))
    }

    private fun setSecondStepInactive() {
        requireView().findViewById<TextView>(R.id.second_steps)
            .setBackgroundResource(R.drawable.white_circular_shape)
        requireView().findViewById<TextView>(R.id.second_steps)
            .setTextColor(Color.parseColor("#2F2D3A"))
        requireView().findViewById<TextView>(R.id.second_steps_name)
            .setBackgroundResource(R.drawable.white_rectangle_shape)
        requireView().findViewById<TextView>(R.id.second_steps_name)
            .setTextColor(Color.parseColor("#2F2D3A"))
    }

    /**
     * The third step's views use the three_steps ids rather than third.
     */
    private fun setThirdStepActive() {
        requireView().findViewById<TextView>(R.id.three_steps)
            .setBackgroundResource(R.drawable.black_circular_shape)
        requireView().findViewById<TextView>(R.id.three_steps)
            .setTextColor(Color.parseColor("#DCDEE5"))
        requireView().findViewById<TextView>(R.id.three_steps_name)
            .setBackgroundResource(R.drawable.black_rectangle_shape)
        requireView().findViewById<TextView>(R.id.three_steps_name)
            .setTextColor(Color.parseColor("#DCDEE5"))
    }

    private fun setThirdStepInactive() {
        requireView().findViewById<TextView>(R.id.three_steps)
            .setBackgroundResource(R.drawable.white_circular_shape)
        requireView().findViewById<TextView>(R.id.three_steps)
            .setTextColor(Color.parseColor("#2F2D3A"))
        requireView().findViewById<TextView>(R.id.three_steps_name)
            .setBackgroundResource(R.drawable.white_rectangle_shape)
        requireView().findViewById<TextView>(R.id.three_steps_name)
            .setTextColor(Color.parseColor("#2F2D3A"))
    }

}
