/*
 * Hosts a four-page ViewPager2 whose pages change only through a bottom navigation bar, with
 * swiping turned off and long presses on the tab items swallowed. initView reads the starting tab
 * from the navigation graph, checks that tab and jumps the pager to it. After that, tab taps set
 * currentIndex and move the pager, and each page change re-checks the matching tab. A floating
 * image over the second tab appears when TheiaStorage says so; the first tap on that tab hides it
 * and clears the flag. Becoming visible again while on the fourth page posts "updateUserInfo" on
 * the default EventBus.
 */
package com.welvario.app.ui.fragment

import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout

import androidx.fragment.app.Fragment
import androidx.navigation.fragment.NavHostFragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2

import com.google.android.material.bottomnavigation.BottomNavigationView
import com.welvario.app.R
import com.welvario.app.base.BaseFragment
import com.welvario.app.base.BaseViewModel
import com.welvario.app.ui.fragment.find.CommunityFragment
import com.welvario.app.ui.fragment.home.HomeFragment
import com.welvario.app.ui.fragment.mine.MineFragment
import com.welvario.app.ui.fragment.shop.ShopFragment

import app.util.TheiaStorage
import app.util.ScreenUtils

import org.greenrobot.eventbus.EventBus

class MainFragment : BaseFragment<BaseViewModel>() {
    var initialIndex = 0
    /**
     * Set only by the tab listener, so it stays 0 until a tab is tapped, even when initialIndex is
     * not 0.
     */
    var currentIndex = 0
    override fun initView(rootView: View) {
        // Reads the declared default of the graph's "index" argument, not a value passed at
        // navigation; !! throws if the graph has no such argument, and the cast fails if the
        // default is not an Int.
        initialIndex = NavHostFragment.findNavController(this).graph.arguments["index"]!!.defaultValue as Int

        // Order must match the ids list and the indices in the tab listener, e.g. navigation_shop
        // maps to 2, ShopFragment.
        val mFragments = arrayListOf<Fragment>()
        mFragments.add(HomeFragment())
        mFragments.add(CommunityFragment())
        mFragments.add(ShopFragment())
        mFragments.add(MineFragment())
        requireView().findViewById<ViewPager2>(R.id.vp).adapter = object : FragmentStateAdapter(childFragmentManager, viewLifecycleOwner.lifecycle) {

            override fun createFragment(position: Int): Fragment {
                return mFragments[position]
            }

            override fun getItemCount(): Int {
                return mFragments.size
            }
        }
        // Page changes then come only from setCurrentItem calls.
        requireView().findViewById<ViewPager2>(R.id.vp).isUserInputEnabled = false
        requireView().findViewById<BottomNavigationView>(R.id.nav_view).itemIconTintList =
            null
        // Throws if initialIndex is outside the menu's item range.
        requireView().findViewById<BottomNavigationView>(R.id.nav_view).menu.getItem(initialIndex).isChecked = true

        requireView().findViewById<ViewPager2>(R.id.vp).setCurrentItem(initialIndex, false)
        requireView().findViewById<ViewPager2>(R.id.vp)
            .registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
                override fun onPageSelected(position: Int) {
                    super.onPageSelected(position)
                    requireView().findViewById<BottomNavigationView>(R.id.nav_view).menu.getItem(position).isChecked =
                        true
                }
            })
        val ids = arrayListOf<Int>()
        ids.add(R.id.navigation_home)
        ids.add(R.id.navigation_find)
        ids.add(R.id.navigation_shop)
        ids.add(R.id.navigation_mine)
        val navigationView = requireView().findViewById<BottomNavigationView>(R.id.nav_view)
        // Child i of this menu view must be the item for ids[i]; if the order differs,
        // findViewById finds nothing and the call below fails.
        val bottomNavigationViewGroup = navigationView.getChildAt(0) as ViewGroup
        for (i in 0 until ids.size) {
            bottomNavigationViewGroup.getChildAt(i)
                .findViewById<View>(ids[i]).setOnLongClickListener (LongClickBlocker)
        }
        requireView().findViewById<BottomNavigationView>(R.id.nav_view)
            .setOnNavigationItemSelectedListener(
                object : BottomNavigationView.OnNavigationItemSelectedListener {
                    override fun onNavigationItemSelected(item: MenuItem): Boolean {
                        when (item.itemId) {
                            R.id.navigation_find-> {
                                if (requireView().findViewById<ImageView>(R.id.look_comment).visibility == View.VISIBLE) {
                                    TheiaStorage.setShowFloat(false)
                                      requireView().findViewById<ImageView>(R.id.look_comment).visibility = View.GONE
                                }
                                currentIndex = 1
                                requireView().findViewById<ViewPager2>(R.id.vp).setCurrentItem(1, false)
                            }
                            R.id.navigation_home -> {
                                currentIndex = 0
                                requireView().findViewById<ViewPager2>(R.id.vp).setCurrentItem(0, false)
                            }
                            R.id.navigation_mine -> {
                                currentIndex = 3
                                requireView().findViewById<ViewPager2>(R.id.vp).setCurrentItem(3, false)
                            }
                            R.id.navigation_shop -> {
                                currentIndex =2
                                requireView().findViewById<ViewPager2>(R.id.vp).setCurrentItem(2, false)
                            }
                        }
                        // Returning false leaves the item unmarked here; the check mark comes from
                        // onPageSelected once setCurrentItem changes the page.
                        return false
                    }
                })
        if (TheiaStorage.isShowFloat()) {
            requireView().findViewById<ImageView>(R.id.look_comment).visibility = View.VISIBLE
            val paramsOther = requireView().findViewById<ImageView>(R.id.look_comment).layoutParams as RelativeLayout.LayoutParams
            // Places the image around the middle of the second of four equal tabs, e.g. width 1080
            // px: 1080 / 4 = 270 (integer division), * 1.5 = 405.0, minus a 153 px offset gives
            // 252.
            paramsOther.leftMargin = (ScreenUtils.getScreenWidth(context) / 4 * 1.5).toInt() - ScreenUtils.dp2px(context, 51)
            requireView().findViewById<ImageView>(R.id.look_comment).layoutParams = paramsOther
        }
    }
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // Refreshes user info only when the fourth page was reached by tapping its tab.
        if (!hidden && currentIndex == 3) {
            EventBus.getDefault().post("updateUserInfo")
        }
    }
    override fun onDestroyView() {
      super.onDestroyView()

    }
    /**
     * This layout must hold the vp, nav_view and look_comment views that initView looks up.
     */
    override fun layoutId(): Int = R.layout.fragment_main

    /**
     * Consumes long clicks on the bottom navigation items.
     **/
    object LongClickBlocker : View.OnLongClickListener {
        override fun onLongClick(v: View) = true
    }

}
