/*
 * Supplies ViewPager2 pages, one SubjectPagerFragment per subject id, each built from the
 * recommendation list at the same position. Subject ids double as item ids, so
 * FragmentStateAdapter keeps a fragment across updates while its id stays in the list. update
 * replaces the ids and data, refreshes the created fragments that are still added, drops the rest
 * from mFragments, and then notifies.
 */
package com.welvario.app.ui.adapter;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.welvario.app.bean.RecommendBean;
import com.welvario.app.ui.fragment.home.SubjectPagerFragment;

import java.util.ArrayList;

public class SubjectPagerAdapter extends FragmentStateAdapter {
    /**
     * Parallel to mSubjectIds, so entry i holds the data for subject i; getItemCount counts only
     * ids, so this list needs at least as many entries.
     */
    public ArrayList<ArrayList<RecommendBean>> mDatas = new ArrayList<>();
    public ArrayList<Long> mSubjectIds = new ArrayList<>();
    /**
     * Every fragment createFragment has returned, until update drops those no longer added.
     */
    public ArrayList<Fragment> mFragments = new ArrayList<>();

    public SubjectPagerAdapter(@NonNull Fragment fragment) {
        super(fragment);
    }

    public SubjectPagerAdapter(@NonNull FragmentActivity fragmentActivity) {
        super(fragmentActivity);
    }

    public SubjectPagerAdapter(@NonNull FragmentManager fragmentManager,
                               @NonNull Lifecycle lifecycle) {
        super(fragmentManager, lifecycle);
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        SubjectPagerFragment fg = new SubjectPagerFragment(mDatas.get(position), mSubjectIds.get(position));
        mFragments.add(fg);
        return fg;
    }

    @Override
    public boolean containsItem(long itemId) {
        // Checked against the current ids, so a fragment whose subject was removed counts as gone
        // and is discarded.
        return mSubjectIds.contains(itemId);
    }

    @Override
    public int getItemCount() {
        return mSubjectIds == null ? 0 : mSubjectIds.size();
    }

    @Override
    public long getItemId(int position) {
        return mSubjectIds.get(position);
    }

    public void update(ArrayList<Long> subjectIds, ArrayList<ArrayList<RecommendBean>> datas) {
        if (subjectIds != null) {
            mSubjectIds = subjectIds;
        }

        if (datas != null) {
            mDatas = datas;
        }

        if (mFragments.size() > 0) {
            for (int i = 0; i < mFragments.size(); i++) {
                // Example: with [A added, B not added, C added], A is refreshed, B is removed at
                // index 1, C shifts into index 1 and is refreshed on the next pass.
                if (mFragments.get(i).isAdded()) {
                    ((SubjectPagerFragment)(mFragments.get(i))).refresh();
                }
                else {
                    mFragments.remove(i);
                    // stay on the same index, the next fragment moved into it
                    i--;
                }
            }
        }

        notifyDataSetChanged();
    }
}
