/*
 * Collects a diamond search filter of carat range, colour, clarity and cut, and saves it before
 * moving on to the loading screen. initView clears the fragment's state, then wires the weight
 * range bar and its two text fields, followed by three single-choice grids built from the stored
 * diamond parameters. The bar and the two fields mirror each other, and the weightUserInput flag
 * keeps a programmatic bar update from writing back into the fields. Each grid tap keeps at most
 * one index in its id list and recolours the next button. On skip or next, saveFilterParams turns
 * the field texts and the chosen indices into values on the stored search bean.
 */
package com.welvario.app.ui.fragment.home

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.jaygoo.widget.OnRangeChangedListener
import com.jaygoo.widget.RangeSeekBar
import com.welvario.app.R
import com.welvario.app.base.BaseFragment
import com.welvario.app.bean.DiamondParamBean
import com.welvario.app.bean.SelectBean
import com.welvario.app.ui.activity.WebActivity
import com.welvario.app.ui.adapter.PriceRangeAdapter
import com.welvario.app.view.DecimalEditText
import app.ui.bespeak.DiamondSearchViewModel
import app.util.NavigationHelper
import app.util.TheiaStorage
import app.util.hideSoftKeyboard
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

class IntellectFiveFragment : BaseFragment<DiamondSearchViewModel>() {

    /**
     * Diamond parameter lists loaded from TheiaStorage in initView; the three grids are built from
     * it, and it stays null if nothing is stored.
     */
    private var diamondParam: DiamondParamBean? = null
    // false while the weight fields drive the seek bar, so its callback does not overwrite them
    private var weightUserInput: Boolean = true


    /**
     * Grid rows for colour, clarity (neatness) and cut, rebuilt in the init methods after initView
     * clears them so repeated view creation does not duplicate items.
     */
    private val colorItems = arrayListOf<SelectBean>()
    private val neatnessItems = arrayListOf<SelectBean>()
    private val cuttingItems = arrayListOf<SelectBean>()


    /**
     * Created in the matching init method, so any use before initView has run throws.
     */
    private lateinit var mColorAdapter: PriceRangeAdapter
    private lateinit var mNeatnessAdapter: PriceRangeAdapter
    private lateinit var mCuttingAdapter: PriceRangeAdapter

    /**
     * Position of the currently selected grid item, or -1 when none is selected.
     */
    private var colorSelectedIndex = -1
    private var neatnessSelectedIndex = -1
    private var cuttingSelectedIndex = -1

    /**
     * Each list holds at most one id, which is the item's position in the source parameter list,
     * because the click handlers remove the previous id before a new one stays.
     */
    private var colorIdList = ArrayList<Int>()
    private var neatnessIdList = ArrayList<Int>()
    private var cuttingIdList = ArrayList<Int>()


    /**
     * Builds the three-column colour grid and its single-choice click handling.
     */
    private fun initColorView(view: View) {
        val mRvColor = view.findViewById<RecyclerView>(R.id.rv_intellect_color)

        mRvColor.layoutManager = GridLayoutManager(context, 3)
        mColorAdapter = PriceRangeAdapter(R.layout.param_select_item)
        mRvColor.adapter = mColorAdapter

        diamondParam?.let {

            // A null or empty colour list leaves the adapter without data, so the grid shows
            // nothing.
            if ((it.paramCustomizedColor?.size ?: 0) > 0) {
                // The position is passed as the bean's id, so saveFilterParams can later index
                // paramCustomizedColor with it.
                it.paramCustomizedColor.forEachIndexed { index, paramCustomizedColor ->
                    colorItems.add(
                        SelectBean(
                            false,
                            paramCustomizedColor.name,
                            index,
                            "",
                        )
                    )
                }
                mColorAdapter.setList(colorItems)

            }
        }

        // single choice: selecting an item clears the previous one, tapping it again clears it
        mColorAdapter.setOnItemClickListener { adapter, view, position ->
            if (!mColorAdapter.getItem(position).select) {
                colorIdList.add(mColorAdapter.getItem(position).id)
            } else
                colorIdList.remove(mColorAdapter.getItem(position).id)

            // Example: with item 2 selected, tapping 0 adds id 0, marks 0, then the block below
            // removes id 2 and unmarks 2, leaving the index at 0. Tapping 0 again removes id 0 and
            // sets the index back to -1.
            mColorAdapter.getItem(position).select = !mColorAdapter.getItem(position).select
            if (colorSelectedIndex != -1 && colorSelectedIndex != position) {
                colorIdList.remove(mColorAdapter.getItem(colorSelectedIndex).id)
                mColorAdapter.getItem(colorSelectedIndex).select =
                    !mColorAdapter.getItem(colorSelectedIndex).select
            }
            // Tapping the current item clears the selection, and tapping any other item makes it
            // the new selection.
            colorSelectedIndex =
                if (colorSelectedIndex == position) -1 else position
            // A full refresh is needed because up to two rows change state.
            mColorAdapter.notifyDataSetChanged()
            updateNextButton()
        }
    }

    /**
     * Builds the two-column cut grid from paramQualityQuick, with the same single-choice rules as
     * the colour grid.
     */
    private fun initCuttingView(view: View) {
        val mRvCutting = view.findViewById<RecyclerView>(R.id.rv_intellect_cutting)
        mRvCutting.layoutManager = GridLayoutManager(context, 2)
        mCuttingAdapter = PriceRangeAdapter(R.layout.param_select_item)
        mRvCutting.adapter = mCuttingAdapter

        diamondParam?.let {
            if ((it.paramQualityQuick?.size ?: 0) > 0) {
                it.paramQualityQuick.forEachIndexed { index, paramQualityQuick ->
                    cuttingItems.add(
                        SelectBean(
                            false,
                            paramQualityQuick.name,
                            index,
                            "",
                        )
                    )
                }
                mCuttingAdapter.setList(cuttingItems)
            }
        }
        // Keeps cuttingIdList and cuttingSelectedIndex in step, so saveFilterParams reads the one
        // remaining id as an index into paramQualityQuick.
        mCuttingAdapter.setOnItemClickListener { adapter, view, position ->
            if (!mCuttingAdapter.getItem(position).select){
                cuttingIdList.add(mCuttingAdapter.getItem(position).id)}
            else{
                cuttingIdList.remove(mCuttingAdapter.getItem(position).id)
            }


            mCuttingAdapter.getItem(position).select = !mCuttingAdapter.getItem(position).select
            if (cuttingSelectedIndex != -1 && cuttingSelectedIndex != position) {
                cuttingIdList.remove(mCuttingAdapter.getItem(cuttingSelectedIndex).id)
                mCuttingAdapter.getItem(cuttingSelectedIndex).select =
                    !mCuttingAdapter.getItem(cuttingSelectedIndex).select
            }
            cuttingSelectedIndex =
                if (cuttingSelectedIndex == position) -1 else position
            mCuttingAdapter.notifyDataSetChanged()
            updateNextButton()
        }
    }

    /**
     * Makes the filter container focusable and gives it focus, which takes focus from a weight
     * field so that its focus-lost handler runs.
     */
    private fun requestFilterFocus() {
        requireView().findViewById<LinearLayout>(R.id.ll_filter).isFocusable = true
        requireView().findViewById<LinearLayout>(R.id.ll_filter).isFocusableInTouchMode = true
        requireView().findViewById<LinearLayout>(R.id.ll_filter).requestFocus()
    }

    /**
     * Builds the three-column clarity grid from paramCustomizedClarity, with the same
     * single-choice rules as the colour grid.
     */
    private fun initNeatnessView(view: View) {
        val mRvNeatness = view.findViewById<RecyclerView>(R.id.rv_intellect_neatness)
        mRvNeatness.layoutManager = GridLayoutManager(context, 3)
        mNeatnessAdapter = PriceRangeAdapter(R.layout.param_select_item)
        mRvNeatness.adapter = mNeatnessAdapter

        diamondParam?.let {
            if ((it.paramCustomizedClarity?.size ?: 0) > 0) {
                it.paramCustomizedClarity.forEachIndexed { index, paramCustomizedClarity ->
                    neatnessItems.add(
                        SelectBean(
                            false,
                            paramCustomizedClarity.name,
                            index,
                            "",
                        )
                    )
                }
                mNeatnessAdapter.setList(neatnessItems)
            }
        }
        // Same toggle-and-replace logic as colour, so neatnessIdList never holds more than one id.
        mNeatnessAdapter.setOnItemClickListener { adapter, view, position ->
            if (!mNeatnessAdapter.getItem(position).select){
                neatnessIdList.add(mNeatnessAdapter.getItem(position).id)}
            else{
                neatnessIdList.remove(mNeatnessAdapter.getItem(position).id)}
            mNeatnessAdapter.getItem(position).select = !mNeatnessAdapter.getItem(position).select
            if (neatnessSelectedIndex != -1 && neatnessSelectedIndex != position) {
                neatnessIdList.remove(mNeatnessAdapter.getItem(neatnessSelectedIndex).id)
                mNeatnessAdapter.getItem(neatnessSelectedIndex).select =
                    !mNeatnessAdapter.getItem(neatnessSelectedIndex).select
            }
            neatnessSelectedIndex =
                if (neatnessSelectedIndex == position) -1 else position
            mNeatnessAdapter.notifyDataSetChanged()
            updateNextButton()
        }
    }

    /**
     * Writes the current filter into the stored search bean. Nothing is saved when
     * getIntellectData returns null.
     */
    private fun saveFilterParams() {
        TheiaStorage.getIntellectData()?.let { bean ->
            bean.paramColor.clear()
            bean.paramClarity.clear()
            bean.paramQualityQuick.clear()
            // The right field holds either a number or "无限". It is read as text so the placeholder
            // can be told apart from a value.
            val maxWeight = requireView().findViewById<DecimalEditText>(R.id.intellect_weight_right).text.toString()
            // An empty left field counts as 0.1. The weight handlers keep it between 0.1 and 3.0
            // once they have run.
            val minWeight = requireView().findViewById<DecimalEditText>(R.id.intellect_weight_left).text.toString().ifEmpty { "0.1" }.toDouble()
            bean.minCarat = minWeight
            // "无限" (unlimited) is stored as 0.0
            bean.maxCarat = maxWeight.takeIf { it != "无限" && it.isNotEmpty() }?.toDouble() ?: 0.0
            // Parameters are read again from storage, and each selected id is an index into the
            // list the grid was built from.
            TheiaStorage.getDiamondParamData()?.let { param ->
                if (colorIdList.size > 0) {
                    // Colour and clarity are replaced by the selected entry's value, while cut
                    // below is added to the cleared list.
                    bean.paramColor = param.paramCustomizedColor[colorIdList[0]].value
                }
                if (neatnessIdList.size > 0) {
                    bean.paramClarity = param.paramCustomizedClarity[neatnessIdList[0]].value
                }
                if (cuttingIdList.size > 0) {
                    bean.paramQualityQuick.add(param.paramQualityQuick[cuttingIdList[0]].value)
                }
            }
            // The bean is stored back after every field is set, whether or not any grid had a
            // selection.
            TheiaStorage.setIntellectData(bean)
        }
    }

    /**
     * Opens a help page in WebActivity. The number is appended to a fixed anchor after a "0", so
     * weight (2) selects the anchor ending in 02.
     */
    private fun openStrategy(strategy: Int) {
        startActivity(
            Intent(requireContext(), WebActivity::class.java)
                .putExtra("title", "选择攻略")
                .putExtra(
                    "url", "https://h5-share.shop.example/strategy.html#strategy_0" + strategy
                )
        )
    }

    /**
     * The next button turns grey only when all three grids are empty, matching the check in its
     * click handler.
     */
    private fun updateNextButton() {
        if (colorIdList.size   == 0 &&
            neatnessIdList.size ==0 &&
            cuttingIdList.size  == 0){
            // Colours the button to show that next does nothing while no colour, clarity or cut is
            // chosen.
            requireView().findViewById<TextView>(R.id.tv_next_five).setBackgroundColor(
                Color.parseColor(
                    "#C7C6CE"
                )
            )
        }else
            requireView().findViewById<TextView>(R.id.tv_next_five).setBackgroundResource(R.color.cl_2f2d3a)

    }

    /**
     * Connects the carat bar to the two weight fields in both directions. Every field handler
     * clamps and orders the texts before moving the bar.
     */
    private fun initWeightSeekBar() {
        // The whole range is selected at first, which the callback shows as 0.1 and "无限".
        requireView().findViewById<RangeSeekBar>(R.id.sb_range_weight).setProgress(0f, 100f)

        // the bar runs 0..100, one carat is 33 units, shown from 0.1 carat upwards
        requireView().findViewById<RangeSeekBar>(R.id.sb_range_weight).setOnRangeChangedListener(object : OnRangeChangedListener {
            override fun onRangeChanged(rangeSeekBar: RangeSeekBar, leftValue: Float, rightValue: Float, isFromUser: Boolean) {

                // The flag is false only right after a field handler has set it, so that callback
                // leaves the typed values alone and re-arms the flag.
                if (weightUserInput) {
                    // Example: bar value 46.2 gives 0.1 + 1.4 = 1.5, and 100 gives 3.13, formatted
                    // as "3.1".
                    val leftWeight = DecimalFormat("0.0", DecimalFormatSymbols(Locale.US)).format(0.1 + leftValue / 33)
                    val right = DecimalFormat("0.0", DecimalFormatSymbols(Locale.US)).format(0.1 + rightValue / 33)
                    // Both texts are always one digit, a point and one digit (0.1 to 3.1), so
                    // string comparison orders them the same as numbers. If the thumbs cross, the
                    // texts are swapped so the left field stays the smaller one.
                    if (leftWeight < right) {
                        // A value of "3.1" is the top of the bar, so the left field caps at "3.0"
                        // and the right field shows "无限".
                        requireView().findViewById<DecimalEditText>(R.id.intellect_weight_left).setText(if (leftWeight < "3.1") "$leftWeight" else "3.0")
                        requireView().findViewById<DecimalEditText>(R.id.intellect_weight_right).setText(if (right < "3.1") "$right" else "无限")
                    } else {
                        requireView().findViewById<DecimalEditText>(R.id.intellect_weight_left).setText(if (right < "3.1") "$right" else "3.0")
                        requireView().findViewById<DecimalEditText>(R.id.intellect_weight_right).setText(if (leftWeight < "3.1") "$leftWeight" else "无限")
                    }

                }
                else {
                    // Consumes one callback and re-arms the flag, so later drags update the fields
                    // again.
                    weightUserInput =  true
                }
            }

            override fun onStartTrackingTouch(bar: RangeSeekBar?, isLeft: Boolean) {}
            override fun onStopTrackingTouch(bar: RangeSeekBar?, isLeft: Boolean) {}
        })

        // Runs on the left field's editor action: it drops focus and the keyboard, normalises the
        // left text, keeps left no larger than right, then moves the bar to match.
        requireView().findViewById<DecimalEditText>(R.id.intellect_weight_left).setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(view: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                requestFilterFocus()
                hideSoftKeyboard(activity)
                // Cleared before any text or progress change, so the bar callback these changes
                // lead to does not rewrite the fields.
                weightUserInput = false
                var leftValue = requireView().findViewById<DecimalEditText>(R.id.intellect_weight_left).text.toString()
                var rightValue = requireView().findViewById<DecimalEditText>(R.id.intellect_weight_right).text.toString()

                // A trailing point is dropped: "2." becomes "2", while "0." or "." becomes "0.1"
                // because the integer part is not above 0.
                if (leftValue.contains(".") && leftValue.split(".")[1] == "") {
                    if ((leftValue.split(".")[0].toIntOrNull() ?: 0) > 0) {
                        requireView().findViewById<DecimalEditText>(R.id.intellect_weight_left).setText(leftValue.split(".")[0])
                    } else requireView().findViewById<DecimalEditText>(R.id.intellect_weight_left).setText("0.1")
                    leftValue = requireView().findViewById<DecimalEditText>(R.id.intellect_weight_left).text.toString()
                }

                // The left bound is clamped to 0.1..3.0. An empty or zero entry becomes 0.1, and 4
                // becomes 3.0.
                if (leftValue == "" || leftValue.toDouble() == 0.0 || leftValue.toDouble() < 0.1) {
                    requireView().findViewById<DecimalEditText>(R.id.intellect_weight_left).setText("0.1")
                    leftValue = requireView().findViewById<DecimalEditText>(R.id.intellect_weight_left).text.toString()
                } else if (leftValue.toDouble() > 3.0) {
                    requireView().findViewById<DecimalEditText>(R.id.intellect_weight_left).setText("3.0")
                    leftValue = requireView().findViewById<DecimalEditText>(R.id.intellect_weight_left).text.toString()
                }

                // If left exceeds a numeric right, for example 2.5 and 1.0, the texts are swapped
                // to 1.0 and 2.5.
                if (rightValue != "无限" && leftValue.toDouble() > rightValue.toDouble()) {
                    requireView().findViewById<DecimalEditText>(R.id.intellect_weight_left).setText(rightValue)
                    requireView().findViewById<DecimalEditText>(R.id.intellect_weight_right).setText(leftValue)
                    leftValue = requireView().findViewById<DecimalEditText>(R.id.intellect_weight_left).text.toString()
                    rightValue = requireView().findViewById<DecimalEditText>(R.id.intellect_weight_right).text.toString()
                }
                // "无限" puts the right end of the bar at 100. Numeric bounds less 0.1 are multiplied
                // by 33, so 1.5 carat gives 46.2.
                if (rightValue == "无限") {
                    requireView().findViewById<RangeSeekBar>(R.id.sb_range_weight).setProgress(((leftValue.toDouble() - 0.1) * 33).toFloat(), 100f)
                } else {
                    requireView().findViewById<RangeSeekBar>(R.id.sb_range_weight).setProgress(((leftValue.toDouble() - 0.1) * 33).toFloat(), ((rightValue.toDouble() - 0.1) * 33).toFloat())
                }
                // Returning false leaves the editor's default handling of the action in place.
                return false
            }
        })
        // Repeats the left editor-action normalisation when the left field loses focus. Gaining
        // focus only clears the flag.
        requireView().findViewById<DecimalEditText>(R.id.intellect_weight_left).setOnFocusChangeListener(object : View.OnFocusChangeListener {
            override fun onFocusChange(view: View?, hasFocus: Boolean) {
                // The flag is cleared on focus gain as well, so the next bar callback after
                // focusing is consumed without updating the fields.
                weightUserInput = false
                if (!hasFocus) {
                    var leftValue = requireView().findViewById<DecimalEditText>(R.id.intellect_weight_left).text.toString()
                    var rightValue = requireView().findViewById<DecimalEditText>(R.id.intellect_weight_right).text.toString()

                    if (leftValue.contains(".") && leftValue.split(".")[1] == "") {
                        if ((leftValue.split(".")[0].toIntOrNull() ?: 0) > 0) {
                            requireView().findViewById<DecimalEditText>(R.id.intellect_weight_left).setText(leftValue.split(".")[0])
                        } else requireView().findViewById<DecimalEditText>(R.id.intellect_weight_left).setText("0.1")
                        leftValue = requireView().findViewById<DecimalEditText>(R.id.intellect_weight_left).text.toString()
                    }

                    if (leftValue == "" || leftValue.toDouble() == 0.0 || leftValue.toDouble() < 0.1) {
                        requireView().findViewById<DecimalEditText>(R.id.intellect_weight_left).setText("0.1")
                        leftValue = requireView().findViewById<DecimalEditText>(R.id.intellect_weight_left).text.toString()
                    } else if (leftValue.toDouble() > 3.0) {
                        requireView().findViewById<DecimalEditText>(R.id.intellect_weight_left).setText("3.0")
                        leftValue = requireView().findViewById<DecimalEditText>(R.id.intellect_weight_left).text.toString()
                    }

                    if (rightValue != "无限" && leftValue.toDouble() > rightValue.toDouble()) {
                        requireView().findViewById<DecimalEditText>(R.id.intellect_weight_left).setText(rightValue)
                        requireView().findViewById<DecimalEditText>(R.id.intellect_weight_right).setText(leftValue)
                        leftValue = requireView().findViewById<DecimalEditText>(R.id.intellect_weight_left).text.toString()
                        rightValue = requireView().findViewById<DecimalEditText>(R.id.intellect_weight_right).text.toString()
                    }
                    if (rightValue == "无限") {
                        requireView().findViewById<RangeSeekBar>(R.id.sb_range_weight).setProgress(((leftValue.toDouble() - 0.1) * 33).toFloat(), 100f)
                    } else {
                        requireView().findViewById<RangeSeekBar>(R.id.sb_range_weight).setProgress(((leftValue.toDouble() - 0.1) * 33).toFloat(), ((rightValue.toDouble() - 0.1) * 33).toFloat())
                    }
                }
            }
        })
        // Handles the right field's editor action in the same way, but the right bound has no
        // upper clamp: anything above 3.0 or empty becomes "无限".
        requireView().findViewById<DecimalEditText>(R.id.intellect_weight_right).setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(view: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                requestFilterFocus()
                hideSoftKeyboard(activity)
                weightUserInput = false
                var leftValue = requireView().findViewById<DecimalEditText>(R.id.intellect_weight_left).text.toString()
                var rightValue = requireView().findViewById<DecimalEditText>(R.id.intellect_weight_right).text.toString()
                // Same trailing-point handling as on the left, so "1." becomes "1" and "0."
                // becomes "0.1".
                if (rightValue.contains(".") && rightValue.split(".")[1] == "") {
                    if ((rightValue.split(".")[0].toIntOrNull() ?: 0) > 0) {
                        requireView().findViewById<DecimalEditText>(R.id.intellect_weight_right).setText(rightValue.split(".")[0])
                    } else requireView().findViewById<DecimalEditText>(R.id.intellect_weight_right).setText("0.1")
                    rightValue = requireView().findViewById<DecimalEditText>(R.id.intellect_weight_right).text.toString()
                }
                // Example: "3.5" or an empty field becomes "无限", "0.05" becomes "0.1", and "2.0"
                // is kept.
                if (rightValue != "无限") {
                    if (rightValue == "" || rightValue.toDouble() > 3.0) {
                        requireView().findViewById<DecimalEditText>(R.id.intellect_weight_right).setText("无限")
                        rightValue = requireView().findViewById<DecimalEditText>(R.id.intellect_weight_right).text.toString()
                    } else if (rightValue.toDouble() == 0.0 || rightValue.toDouble() < 0.1) {
                        requireView().findViewById<DecimalEditText>(R.id.intellect_weight_right).setText("0.1")
                        rightValue = requireView().findViewById<DecimalEditText>(R.id.intellect_weight_right).text.toString()
                    }
                }

                // Swaps the texts when the new right bound is below the left one, so the left
                // field always holds the smaller number.
                if (rightValue != "无限" && leftValue.toDouble() > rightValue.toDouble()) {
                    requireView().findViewById<DecimalEditText>(R.id.intellect_weight_left).setText(rightValue)
                    requireView().findViewById<DecimalEditText>(R.id.intellect_weight_right).setText(leftValue)
                    leftValue = requireView().findViewById<DecimalEditText>(R.id.intellect_weight_left).text.toString()
                    rightValue = requireView().findViewById<DecimalEditText>(R.id.intellect_weight_right).text.toString()
                }

                // "无限" and anything above 3.0 put the right thumb at 100. Otherwise the thumb goes
                // to (value - 0.1) * 33, so 2.0 gives 62.7.
                if (rightValue == "无限" || rightValue.toDouble() > 3.0) {
                    requireView().findViewById<RangeSeekBar>(R.id.sb_range_weight).setProgress(((leftValue.toDouble() - 0.1) * 33).toFloat(), 100f)
                } else {
                    requireView().findViewById<RangeSeekBar>(R.id.sb_range_weight).setProgress(((leftValue.toDouble() - 0.1) * 33).toFloat(), ((rightValue.toDouble() - 0.1) * 33).toFloat())
                }
                return false
            }
        })
        // On focus loss, normalises the right field like its editor action. On focus gain it only
        // empties "无限" so a number can be typed.
        requireView().findViewById<DecimalEditText>(R.id.intellect_weight_right).setOnFocusChangeListener(object : View.OnFocusChangeListener {
            override fun onFocusChange(view: View?, hasFocus: Boolean) {
                // Both texts are read before the focus check, so the focus-gain branch can test
                // the right text for the placeholder.
                weightUserInput = false
                var leftValue = requireView().findViewById<DecimalEditText>(R.id.intellect_weight_left).text.toString()
                var rightValue = requireView().findViewById<DecimalEditText>(R.id.intellect_weight_right).text.toString()
                if (!hasFocus) {
                    if (rightValue.contains(".") && rightValue.split(".")[1] == "") {
                        if ((rightValue.split(".")[0].toIntOrNull() ?: 0) > 0) {
                            requireView().findViewById<DecimalEditText>(R.id.intellect_weight_right).setText(rightValue.split(".")[0])
                        } else requireView().findViewById<DecimalEditText>(R.id.intellect_weight_right).setText("0.1")
                        rightValue = requireView().findViewById<DecimalEditText>(R.id.intellect_weight_right).text.toString()
                    }
                    if (rightValue != "无限") {
                        if (rightValue == "" || rightValue.toDouble() > 3.0) {
                            requireView().findViewById<DecimalEditText>(R.id.intellect_weight_right).setText("无限")
                            rightValue = requireView().findViewById<DecimalEditText>(R.id.intellect_weight_right).text.toString()
                        } else if (rightValue.toDouble() == 0.0 || rightValue.toDouble() < 0.1) {
                            requireView().findViewById<DecimalEditText>(R.id.intellect_weight_right).setText("0.1")
                            rightValue = requireView().findViewById<DecimalEditText>(R.id.intellect_weight_right).text.toString()
                        }
                    }

                    if (rightValue != "无限" && leftValue.toDouble() > rightValue.toDouble()) {
                        requireView().findViewById<DecimalEditText>(R.id.intellect_weight_left).setText(rightValue)
                        requireView().findViewById<DecimalEditText>(R.id.intellect_weight_right).setText(leftValue)
                        leftValue = requireView().findViewById<DecimalEditText>(R.id.intellect_weight_left).text.toString()
                        rightValue = requireView().findViewById<DecimalEditText>(R.id.intellect_weight_right).text.toString()
                    }
                    if (rightValue == "无限" || rightValue.toDouble() > 3.0) {
                        requireView().findViewById<RangeSeekBar>(R.id.sb_range_weight).setProgress(((leftValue.toDouble() - 0.1) * 33).toFloat(), 100f)
                    } else {
                        requireView().findViewById<RangeSeekBar>(R.id.sb_range_weight).setProgress(((leftValue.toDouble() - 0.1) * 33).toFloat(), ((rightValue.toDouble() - 0.1) * 33).toFloat())
                    }

                } else {
                    // clear the "unlimited" placeholder so a value can be typed
                    if (rightValue == "无限") {
                        requireView().findViewById<DecimalEditText>(R.id.intellect_weight_right).setText("")
                    }
                }
            }
        })
    }

    /**
     * Resets all selection state before the grids are rebuilt, so a re-created view starts with
     * nothing selected. It calls requireView(), so it needs the fragment's view to exist already.
     */
    override fun initView(rootView: View) {
        // Read once here; a null result leaves all three grids empty.
        diamondParam = TheiaStorage.getDiamondParamData()
        colorItems.clear()
        neatnessItems.clear()
        cuttingItems.clear()
        colorIdList.clear()
        neatnessIdList.clear()
        cuttingIdList.clear()
        colorSelectedIndex = -1
        neatnessSelectedIndex = -1
        cuttingSelectedIndex = -1
        // The weight setup comes first. The grids follow, and they depend on diamondParam being
        // loaded above.
        initWeightSeekBar()
        initColorView(rootView)
        initNeatnessView(rootView)
        initCuttingView(rootView)
        // Each section title opens its own help page, numbered 2 to 5 in screen order.
        requireView().findViewById<TextView>(R.id.intellect_weight_title).setOnClickListener { openStrategy(2) }
        requireView().findViewById<TextView>(R.id.intellect_color_title).setOnClickListener { openStrategy(3) }
        requireView().findViewById<TextView>(R.id.intellect_neatness_title).setOnClickListener { openStrategy(4) }
        requireView().findViewById<TextView>(R.id.intellect_cutting_title).setOnClickListener { openStrategy(5) }
        // Skip still saves whatever is entered or selected, then navigates with isSkip true.
        requireView().findViewById<TextView>(R.id.tv_next_skip).setOnClickListener {
            saveFilterParams()
            NavigationHelper.navigate(
                NavigationHelper.findNavController(this@IntellectFiveFragment),
                R.id.action_to_IntellectLoadingFragment,
                Bundle().apply {
                    putBoolean("isSkip", true)
                }
            )
        }

        // Does nothing until at least one grid has a selection. Otherwise it saves and navigates
        // with isSkip false.
        requireView().findViewById<TextView>(R.id.tv_next_five).setOnClickListener {
            if (colorIdList.size   != 0  ||
                neatnessIdList.size != 0 ||
                cuttingIdList.size  != 0){
            saveFilterParams()
            NavigationHelper.navigate(
                NavigationHelper.findNavController(this@IntellectFiveFragment),
                R.id.action_to_IntellectLoadingFragment,
                Bundle().apply {
                    putBoolean("isSkip", false)
                }
            )}
        }
    }


    /**
     * The layout must contain every view id looked up above, since each lookup is made without a
     * null check.
     */
    override fun layoutId(): Int = R.layout.fragment_intellect_five

}
