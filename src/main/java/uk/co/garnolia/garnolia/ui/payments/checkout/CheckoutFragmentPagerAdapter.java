/*
 * Pager adapter that builds a new checkout fragment for each page and finds existing ones through
 * the inherited getFragmentForPosition, using the ViewPager and activity it was built with. Page
 * count and titles come from the labels array.
 */
package uk.co.garnolia.garnolia.ui.payments.checkout;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;

import uk.co.garnolia.garnolia.ui.common.adapter.ReferableFragmentPagerAdapter;
import uk.co.garnolia.garnolia.utils.BundleUtils;

/**
 * Provides fragments for the checkout:
 * <ul>
 * <li>
 * {@link CheckoutSummaryFragment}
 * </li>
 * <li>
 * {@link CheckoutPaymentVisaFragment}
 * </li>
 * </ul>
 * @see ReferableFragmentPagerAdapter
 * @see ViewPager
 */
public class CheckoutFragmentPagerAdapter extends ReferableFragmentPagerAdapter {
	public static final int TYPE_CHECKOUT_SUMMARY = 0;
	public static final int TYPE_CHECKOUT_PAYMENT = 1;

	public CheckoutFragmentPagerAdapter(ViewPager viewPager,
			FragmentActivity activity, Bundle extras, String[] labels) {
		super(activity.getSupportFragmentManager());
		mViewPager = viewPager;
		mActivity = activity;
		mExtras = extras;
		mLabels = labels;
	}

	ViewPager mViewPager;
	FragmentActivity mActivity;
	Bundle mExtras;
	String[] mLabels;

	@Override
	public Fragment getItem(int position) {

		Fragment fragment;

		if (position == TYPE_CHECKOUT_SUMMARY) {
			fragment = new CheckoutSummaryFragment();
		} else if (position == TYPE_CHECKOUT_PAYMENT) {
			fragment = new CheckoutPaymentVisaFragment();
		} else {
			fragment = new CheckoutPaymentVisaFragment();
		}

		// Position 0 gives the summary fragment, and 1 or any other position gives the card
		// fragment. The extras are copied into a new Bundle before the position is added, so each
		// page gets its own index and the shared extras stay unchanged.
		Bundle arguments = new Bundle(mExtras);
		BundleUtils.addIntToBundle(arguments, position);
		fragment.setArguments(arguments);

		return fragment;
	}

	public Fragment getFragmentAtPosition(int position) {
		return this.getFragmentForPosition(mActivity, mViewPager, position);
	}

	public Fragment getCurrentFragment() {
		return this.getFragmentAtPosition(mViewPager.getCurrentItem());
	}

	@Override
	public int getCount() {
		// Page count follows the labels, so there must be one label per page; getPageTitle throws
		// ArrayIndexOutOfBoundsException for a position past the end.
		return mLabels.length;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return mLabels[position];
	}
}
