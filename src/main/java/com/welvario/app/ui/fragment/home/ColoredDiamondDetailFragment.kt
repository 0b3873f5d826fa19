/*
 * Shows one coloured diamond: initView wires the lists and a tabbed pager, then loads the diamond
 * whose id came in the arguments, and showDiamond fills the header, the lists and three pages
 * (weight, clarity, cut) from the result. The pager's height follows the page shown, because
 * fitPage measures that page on selection and again when scrolling settles. The pager adapter is
 * created in initView before the load, since showDiamond and fitPage both use it.
 */
package com.welvario.app.ui.fragment.home

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import app.config.DiamondConfig
import app.ui.bespeak.DiamondSearchViewModel
import com.bumptech.glide.Glide
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.welvario.app.R
import com.welvario.app.base.BaseFragment
import com.welvario.app.bean.BubbleBean
import com.welvario.app.bean.DiamondColoredSearchBean
import com.welvario.app.bean.TabBean
import com.welvario.app.ui.adapter.ColorAdapter
import com.welvario.app.ui.adapter.HubAdapter
import com.welvario.app.ui.adapter.IconAdapter
import com.welvario.app.ui.adapter.TabPagerAdapter

/*
* 彩钻详情
* */
class ColoredDiamondDetailFragment : BaseFragment<DiamondSearchViewModel>() {
    private lateinit var tabPagerAdapter: TabPagerAdapter
    private val colorAdapter = ColorAdapter(R.layout.cut_bubble_item)
    private val hubAdapter = HubAdapter(R.layout.hub_item)
    private val iconAdapter = IconAdapter(R.layout.icon_item)

    override fun layoutId(): Int = R.layout.fragment_colored_diamond_detail

    override fun initView(rootView: View) {
        requireView().findViewById<TextView>(R.id.toolbar_title).text = "彩钻详情"
        rootView.findViewById<RecyclerView>(R.id.rv_color).adapter = colorAdapter
        rootView.findViewById<RecyclerView>(R.id.rv_hub).adapter = hubAdapter
        rootView.findViewById<RecyclerView>(R.id.rv_icon).run {
            layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
            adapter = iconAdapter
        }
        //4C
        val viewPager = rootView.findViewById<ViewPager2>(R.id.viewPager)
        tabPagerAdapter = TabPagerAdapter(this)
        viewPager.adapter = tabPagerAdapter
        // Titles are read from tabList at the tab's position when the mediator builds the tabs, so
        // they follow the tabs last passed to update.
        TabLayoutMediator(rootView.findViewById<TabLayout>(R.id.tab_layout), viewPager) { tab, position ->
            tab.text = tabPagerAdapter.tabList[position].title
        }.attach()
        viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                fitPage(position)
            }

            // A page scrolled to is laid out only on the way, after it was selected.
            override fun onPageScrollStateChanged(state: Int) {
                if (state == ViewPager2.SCROLL_STATE_IDLE) fitPage(viewPager.currentItem)
            }
        })

        // Closes the loading dialog opened below for either outcome; a "00000" code fills the
        // screen, and any other code shows the response message.
        mViewModel.coloredSearchLiveData.observe(viewLifecycleOwner) {
            dismissLoadingDialog()
            if (it.code == "00000") {
                showDiamond(it.data!!)
            } else {
                showToast(it.msg)
            }
        }
        showLoadingDialog()
        // requireArguments throws when the fragment has no arguments, and getInt gives 0 for a
        // missing "id" key.
        mViewModel.diamondId = requireArguments().getInt("id")
        mViewModel.loadColoredSearch()
    }

    private fun showDiamond(bean: DiamondColoredSearchBean) {
        Glide.with(this).load(bean.thumbnailImg).into(requireView().findViewById<ImageView>(R.id.iv_diamond))
        requireView().findViewById<TextView>(R.id.tv_name).text = "${bean.shapeName} ${bean.weight}ct ${bean.color} ${bean.tonal}"
        requireView().findViewById<TextView>(R.id.tv_price).text = "¥${bean.sellPrice}"
        requireView().findViewById<TextView>(R.id.tv_coupon_price).run {
            // Shown only when a coupon lowers the price, as in the search list.
            visibility = if (bean.couponPrice != bean.sellPrice) View.VISIBLE else View.GONE
            text = "券后价¥${bean.couponPrice}"
        }
        requireView().findViewById<TextView>(R.id.tv_certificate).text = "${bean.lab} ${bean.certificate}"
        // The hue and its secondary hue as colour blocks.
        colorAdapter.setList(listOf(bean.tonal, bean.subTonal).filter { it in DiamondConfig.colorNamesEnglish }.map {
            // The filter keeps only names found in colorNamesEnglish, so indexOf is never -1, and
            // the same index is used into colorNames and colorBlockIcons; e.g. a tonal at index 2
            // and an unlisted subTonal give one block built from entry 2 of both.
            val index = DiamondConfig.colorNamesEnglish.indexOf(it)
            BubbleBean(DiamondConfig.colorNames[index], DiamondConfig.colorBlockIcons[index])
        })
        hubAdapter.setList(bean.hueSaturationList)
        iconAdapter.setList(bean.prodLabelPicList)
        // Tabs and fragments are built in the same order, so entry i of tabList titles fragment i,
        // and fitPage finds the page shown at the same position.
        val tabs = arrayListOf(TabBean(1, "重量", bean.weight), TabBean(2, "净度", bean.clarity), TabBean(3, "切工", bean.cutGrade))
        tabPagerAdapter.update(tabs, arrayListOf<Fragment>(WeightFragment(tabs[0]), CleanessFragment(tabs[1]), CutFragment(tabs[2])))
    }

    /**
     * The pages differ in height: the pager takes the height of the page shown, set once the
     * current layout pass is over.
     */
    private fun fitPage(position: Int) {
        // Nothing is resized when the position has no fragment or its view is not created yet, as
        // happens before showDiamond supplies pages.
        val page = tabPagerAdapter.mFragments.getOrNull(position)?.view ?: return
        val viewPager = requireView().findViewById<ViewPager2>(R.id.viewPager)
        // An exact pager width and an unspecified height make measuredHeight the page's full
        // content height, not the pager's current one.
        page.measure(
            View.MeasureSpec.makeMeasureSpec(viewPager.width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        )
        // The pager's own params object is changed in place and handed, with this fragment, to the
        // posted ViewPagerLayoutParamsUpdater.
        val params = viewPager.layoutParams
        params.height = page.measuredHeight
        viewPager.post(ViewPagerLayoutParamsUpdater(params, this))
    }
}
