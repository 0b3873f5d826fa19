/*
 * Feeds ViewPager2 with caller-built fragments, one per tab, and uses each tab's id as the item
 * id. update replaces tabs and fragments together and notifies, so tabList and mFragments must
 * stay the same length and order.
 */
package com.welvario.app.ui.adapter;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.welvario.app.bean.TabBean;

import java.util.ArrayList;

public class TabPagerAdapter extends FragmentStateAdapter {
    public ArrayList<TabBean> tabList = new ArrayList<>();
    public ArrayList<Fragment> mFragments = new ArrayList<>();

    public TabPagerAdapter(@NonNull Fragment fragment) {
        super(fragment);
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        // Returns the caller's instance rather than a new one, so the fragment at a position must
        // match the tab at that position.
        return mFragments.get(position);
    }

    @Override
    public boolean containsItem(long itemId) {
        // A linear scan over the tabs; it is true when any tab carries this id, which lets the
        // adapter keep that tab's fragment.
        boolean check = false;
        for (TabBean tabBean : tabList) {
            if (tabBean.getId() == itemId) {
                check = true;
                break;
            }
        }

        return check;
    }

    @Override
    public int getItemCount() {
        return tabList == null ? 0 : tabList.size();
    }

    @Override
    public long getItemId(int position) {
        // Tab ids serve as item ids, so they must be unique across the list for pages to map to
        // the right fragments.
        return tabList.get(position).getId();
    }

    /**
     * A null argument leaves that list unchanged, yet notifyDataSetChanged still runs.
     */
    public void update(ArrayList<TabBean>tabList, ArrayList<Fragment>mFragments) {
        if (tabList != null) {
            this.tabList = tabList;
        }

        if (mFragments != null) {
            this.mFragments = mFragments;
        }

        notifyDataSetChanged();
    }
}
