/*
 * Supplies the three result pages of a view pager, building a new fragment for each requested
 * position and storing that position in the fragment's arguments bundle. The page count and titles
 * come from the labels array; any position beyond the three known types throws, so the labels
 * should match the TYPE_ constants in number and order.
 */
package uk.co.garnolia.garnolia.ui.payments.results;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;

import uk.co.garnolia.garnolia.ui.common.adapter.ReferableFragmentPagerAdapter;
import uk.co.garnolia.garnolia.utils.BundleUtils;

public class PaymentFragmentPagerAdapter extends ReferableFragmentPagerAdapter {

    private ViewPager mViewPager;
    private FragmentActivity mActivity;
    private String[] mLabels;

    public PaymentFragmentPagerAdapter(ViewPager viewPager, FragmentActivity activity, String[] labels) {
        super(activity.getSupportFragmentManager());
        this.mViewPager = viewPager;
        this.mActivity = activity;
        this.mLabels = labels;
    }

    @Override
    public Fragment getItem(int position) {
        PaymentResultsAncestorFragment toReturn;
        // Positions map straight onto the TYPE_ constants: 0 is payments, 1 is shop, 2 is basket.
        if (position == PaymentResultsAncestorFragment.TYPE_PAYMENTS) {
            toReturn = new PaymentResultsProductPaymentsFragment();
        } else if (position == PaymentResultsAncestorFragment.TYPE_SHOP) {
            toReturn = new PaymentResultsProductShopFragment();
        } else if (position == PaymentResultsAncestorFragment.TYPE_BASKET) {
            toReturn = new PaymentResultsProductBasketFragment();
        } else {
            throw new IndexOutOfBoundsException("Pager adapter only expects 3 tabs, was asked for position " + position);
        }

        Bundle bundle = new Bundle();
        // The position travels in the arguments, which survive the fragment being recreated by the
        // fragment manager.
        BundleUtils.addIntToBundle(bundle, position);
        toReturn.setArguments(bundle);
        return toReturn;
    }

    @Override
    public int getCount() {
        return mLabels.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mLabels[position];
    }
}
