package uk.co.garnolia.garnolia.ui.common.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

/**
 * A FragmentPagerAdapter whose pages can be found again: FragmentPagerAdapter tags each page it adds
 * "android:switcher:<pager id>:<item id>".
 */
public abstract class ReferableFragmentPagerAdapter extends FragmentPagerAdapter {

    public ReferableFragmentPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    /**
     * Returns null for a page that has not been added yet. The tag uses getItemId, which defaults
     * to the position, so a subclass that overrides getItemId is still found.
     */
    public Fragment getFragmentForPosition(FragmentActivity activity, ViewPager viewPager, int position) {
        return activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + viewPager.getId() + ":" + getItemId(position));
    }
}
