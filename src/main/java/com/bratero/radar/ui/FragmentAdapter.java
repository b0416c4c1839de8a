/*
 * Pages through a caller-supplied list of BaseFragment and returns the stored instance for each
 * position. A null list yields no pages, and every page title is empty.
 */
package com.bratero.radar.ui;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.List;

public class FragmentAdapter extends FragmentStatePagerAdapter {
    private List<BaseFragment> mList;

    public FragmentAdapter(FragmentManager fm,List<BaseFragment> list) {
        super(fm);
        mList = list;
    }

    @Override
    public Fragment getItem(int position) {
        return mList.get(position);
    }

    @Override
    public int getCount() {
        return mList!=null? mList.size():0;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return "";
    }
}
