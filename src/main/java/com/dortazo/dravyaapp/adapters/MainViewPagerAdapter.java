/*
 * Gives the pager a new fragment for each of its four positions. Position 0, and any value outside
 * 1 to 3, returns the home page.
 */
package com.dortazo.dravyaapp.adapters;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.dortazo.dravyaapp.fragments.BookmarkFragment;
import com.dortazo.dravyaapp.fragments.HomeFragment;
import com.dortazo.dravyaapp.fragments.ScanFragment;
import com.dortazo.dravyaapp.fragments.SearchFragment;

/**
 * The four pages of the main screen: home, search, bookmarks and scan, in bottom-bar order.
 */
public class MainViewPagerAdapter extends FragmentPagerAdapter {

    public MainViewPagerAdapter(FragmentManager fragmentManager) {
        // BEHAVIOR_SET_USER_VISIBLE_HINT keeps the older lifecycle, in which neighbouring pages
        // are resumed and learn their visibility through setUserVisibleHint.
        super(fragmentManager, BEHAVIOR_SET_USER_VISIBLE_HINT);
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 1:
                return new SearchFragment();
            case 2:
                return new BookmarkFragment();
            case 3:
                return new ScanFragment();
            default:
                return new HomeFragment();
        }
    }

    @Override
    public int getCount() {
        // This count must match the cases in getItem; a higher count with no new case would show
        // home on the extra page.
        return 4;
    }
}
