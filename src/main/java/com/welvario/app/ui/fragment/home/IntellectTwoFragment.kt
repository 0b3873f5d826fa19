/*
 * Lets the user choose to follow either size or quality, marks the choice with a check icon, and
 * restyles the next button after the first choice. On next, the choice is written as followType
 * into the stored intellect data, and the app then navigates to IntellectThreeFragment. If no
 * choice has been made, the button does nothing.
 */
package com.welvario.app.ui.fragment.home

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout

import com.bumptech.glide.Glide
import com.welvario.app.R
import com.welvario.app.base.BaseFragment

import app.util.TheiaStorage
import app.util.NavigationHelper

import app.ui.bespeak.DiamondSearchViewModel

/**
 * 智能搜索2
 */
class IntellectTwoFragment : BaseFragment<DiamondSearchViewModel>()  {
    //选中石头大小与品质0 未选中 1 大小 2 品质
    private var selectedType : Int = 0


    override fun layoutId(): Int {
        return R.layout.fragment_intellect_two
    }

    override fun initView(rootView: View) {
        // The header image is loaded from the stored intellect data's picture URL.
        TheiaStorage.getIntellectData()?.let {
            if(it!!.picUrl != ""){
                Glide.with(requireContext()).load(it.picUrl).into(requireView().findViewById<ImageView>(R.id.iv_diamond_pic))
            }
        }
        requireView().findViewById<RelativeLayout>(R.id.rl_size).setOnClickListener {
            requireView().findViewById<ImageView>(R.id.iv_size_select).visibility = View.VISIBLE
            requireView().findViewById<ImageView>(R.id.iv_quality_select).visibility = View.GONE
            // The button background changes only on the first selection, while selectedType is
            // still 0; switching between size and quality later leaves it as is.
            if(selectedType == 0 ){
                requireView().findViewById<LinearLayout>(R.id.ll_next_two).setBackgroundResource(R.color.cl_2f2d3a)
            }
            selectedType = 1
        }
        requireView().findViewById<RelativeLayout>(R.id.rl_quality).setOnClickListener {
            requireView().findViewById<ImageView>(R.id.iv_size_select).visibility = View.GONE
            requireView().findViewById<ImageView>(R.id.iv_quality_select).visibility = View.VISIBLE
            if(selectedType == 0 ){
                requireView().findViewById<LinearLayout>(R.id.ll_next_two).setBackgroundResource(R.color.cl_2f2d3a)
            }
            selectedType = 2

        }
        requireView().findViewById<LinearLayout>(R.id.ll_next_two).setOnClickListener {
            // With selectedType 0 nothing happens; otherwise 1 for size or 2 for quality is saved
            // as followType before navigating.
            if(selectedType != 0 ){
                TheiaStorage.getIntellectData()?.let {
                    it!!.followType = selectedType
                    TheiaStorage.setIntellectData(it)
                }
                NavigationHelper.navigateAction(NavigationHelper.findNavController(this@IntellectTwoFragment), R.id.action_to_IntellectThreeFragment)
            }

        }
    }

    override fun onDestroyView() {
        super.onDestroyView()

    }
}
