package uk.co.garnolia.garnolia.ui.common.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

/**
 * A {@link FragmentPagerAdapter} that finds the fragment it made for a page: FragmentPagerAdapter adds each
 * one with the tag "android:switcher:&lt;pager id&gt;:&lt;item id&gt;".
 */
public abstract class ReferableFragmentPagerAdapter extends FragmentPagerAdapter {

    public ReferableFragmentPagerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    /**
     * @return the fragment of the page at this position, or null while it is not made
     */
    public Fragment getFragmentForPosition(FragmentActivity activity, ViewPager viewPager, int position) {
        return activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + viewPager.getId() + ":" + getItemId(position));
    }
}
