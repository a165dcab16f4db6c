/*
 * Pager adapter with exactly two pages: position 0 gives a PemTeacherFragment and any other
 * position gives an InfoEveningFragment. Each fragment receives a new Bundle holding the same five
 * session values kept in the constructor. getCurrentFragment asks the base class for the fragment
 * at the pager's current item.
 */
package uk.co.garnolia.garnolia.ui.pem.booking;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;

import uk.co.garnolia.garnolia.ui.common.adapter.ReferableFragmentPagerAdapter;
import uk.co.garnolia.garnolia.ui.pem.booking.fragments.info.InfoEveningFragment;
import uk.co.garnolia.garnolia.ui.pem.booking.fragments.pemsubjects.PemTeacherFragment;
import uk.co.garnolia.garnolia.utils.BundleUtils;

public class SectionsPagerAdapter extends ReferableFragmentPagerAdapter {

	private final String mContentId;
	private final String mSessionId;
	private final String mDate;
	private final String mTime;
	private final String mOrganisationId;
	private String[] mLabels;

	private ViewPager mViewPager;
	private FragmentActivity mActivity;

	/**
	 * The first ViewPager is stored for getCurrentFragment; labels must hold at least two entries,
	 * since getPageTitle indexes it directly by position.
	 */
	public SectionsPagerAdapter(ViewPager viewPager, FragmentActivity activity, String[] labels, String contentId, String sessionId, String date, String time, String organisationId, ViewPager container) {
		super(activity.getSupportFragmentManager());
		mViewPager = viewPager;
		mActivity = activity;
		mLabels = labels;
		mContentId = contentId;
		mSessionId = sessionId;
		mDate = date;
		mTime = time;
        mOrganisationId = organisationId;
	}

	@Override
	public int getCount() {
		// Fixed page count; position 0 is the teacher list and position 1 the info page.
		return 2;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return mLabels[position];
	}

	@Override
	public Fragment getItem(int position) {
		Fragment rootFragment;
		// Every position except 0 falls through to the info page, so a position past the count
		// still returns an info fragment.
		if (position == 0) {
			PemTeacherFragment pemTeacherFragment = new PemTeacherFragment();
			rootFragment = pemTeacherFragment;
			pemTeacherFragment.setArguments(BundleUtils.addPemSessionToBundle(new Bundle(), mContentId, mSessionId, mDate, mTime, mOrganisationId));
		} else {
			InfoEveningFragment rootInfoFragment = new InfoEveningFragment();
			rootInfoFragment.setArguments(BundleUtils.addPemSessionToBundle(new Bundle(), mContentId, mSessionId, mDate, mTime, mOrganisationId));
			rootFragment = rootInfoFragment;
		}
		return rootFragment;
	}

	public Fragment getCurrentFragment() {
		return getFragmentForPosition(mActivity, mViewPager, mViewPager.getCurrentItem());
	}
}
