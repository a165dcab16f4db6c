/*
 * Shows one parents' evening session as a two-tab pager. It reads the session's ids, date and time
 * from the fragment arguments, passes them to a SectionsPagerAdapter and binds a
 * PagerSlidingTabStrip to the pager. Tab text colours are set by hand: the first tab is
 * highlighted on creation, then whichever tab is selected on each page change. A static flag,
 * raised and cleared by two static methods, makes the back press show a wait message instead of
 * leaving while a booking runs. Destroying the fragment stops the realtime service.
 */
package uk.co.garnolia.garnolia.ui.pem.booking;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.astuetz.PagerSlidingTabStrip;

import uk.co.garnolia.garnolia.R;
import uk.co.garnolia.garnolia.data.realtime.RealtimeUtils;
import uk.co.garnolia.garnolia.service.ContextService;
import uk.co.garnolia.garnolia.ui.common.LoggingFragment;
import uk.co.garnolia.garnolia.utils.ActivityUtils;
import uk.co.garnolia.garnolia.utils.BundleUtils;
import uk.co.garnolia.garnolia.utils.Log;
import uk.co.garnolia.garnolia.utils.ToastUtils;

public class PemBookingFragment extends LoggingFragment {
    PagerSlidingTabStrip mTabs;
    ViewPager mViewPager;

    private SectionsPagerAdapter mSectionsPagerAdapter;
    private LinearLayout mTabsLinearLayout;

    /**
     * Static, so one value is shared by every instance and survives the fragment being recreated;
     * back stays blocked until setBookingFinished runs.
     */
    private static boolean mBooking = false;

    private ViewPager.OnPageChangeListener mTabsOnPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            // Recolours every tab so that only the selected one uses the primary colour; each
            // child of the tab container is cast to TextView, so a non-text tab would throw here.
            for (int i = 0; i < mTabsLinearLayout.getChildCount(); i++) {
                TextView tv = (TextView) mTabsLinearLayout.getChildAt(i);
                if (i == position) {
                    tv.setTextColor(getResources().getColor(R.color.appPrimaryColour));
                } else {
                    tv.setTextColor(getResources().getColor(android.R.color.darker_gray));
                }
            }

        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View toReturn = inflater.inflate(R.layout.activity_pem_booking_list, container, false);
        mTabs = (PagerSlidingTabStrip) toReturn.findViewById(R.id.tabs);
        mViewPager = (ViewPager) toReturn.findViewById(R.id.pager);

        getSupportActionBar().setTitle(getString(R.string.parentsEvening));

        BundleUtils.PemSessionLite session = BundleUtils.getPemSessionFromBundle(getArguments());
		String mContentId = session.getContentId();
		String mSessionId = session.getSessionId();
		String mDate = session.getDate();
		String mTime = session.getTime();
        String mOrganisationId = session.getOrganisationId();

		// Create the adapter that will return a fragment for each of the two
        // primary sections of the activity.
		mSectionsPagerAdapter = new SectionsPagerAdapter(mViewPager, getActivity(), new String[]{getResources().getString(R.string.subjects), getResources().getString(R.string.info)}, mContentId, mSessionId, mDate, mTime, mOrganisationId, mViewPager);

        // Set up the ViewPager with the sections adapter.
		mViewPager.setAdapter(mSectionsPagerAdapter);


        mTabs.setAllCaps(false);
        mTabs.setShouldExpand(true);
        mTabs.setTextSize((int) ActivityUtils.getPixelsFromDP(getContext(), 16));
        mTabs.setIndicatorColorResource(R.color.appPrimaryColour);
        mTabs.setTextColor(getResources().getColor(android.R.color.darker_gray));
        // Given to the tab strip rather than the pager, because the strip takes the pager's
        // page-change events once setViewPager runs and passes them on to this listener.
        mTabs.setOnPageChangeListener(mTabsOnPageChangeListener);
        // Builds the tab views from the adapter's page titles, so the tab container read below is
        // only filled after this call.
        mTabs.setViewPager(mViewPager);

        // The strip's first child is the row that holds one view per tab; the page-change listener
        // uses this field too.
        mTabsLinearLayout = (LinearLayout) mTabs.getChildAt(0);

        // onPageSelected is not called for the page shown at start, so page 0 is coloured as
        // selected here.
        for (int i = 0; i < mTabsLinearLayout.getChildCount(); i++) {
            TextView tv = (TextView) mTabsLinearLayout.getChildAt(i);

            if (i == 0) {
                tv.setTextColor(getResources().getColor(R.color.appPrimaryColour));
            } else {
                tv.setTextColor(getResources().getColor(android.R.color.darker_gray));
            }
        }

        return toReturn;
    }

    @Override
    public void onDestroy() {
        // The exception is logged and not rethrown, so super.onDestroy still runs when the service
        // is missing.
        try {
            RealtimeUtils.stopRealTimeService();
        } catch (ContextService.ServiceMissingException e) {
            Log.e(e);
        }
        super.onDestroy();
    }

    public static void setBookingStarted() {
        mBooking = true;
    }

    public static void setBookingFinished() {
        mBooking = false;
    }


    @Override
    public boolean onBackPressed() {
        // Returning true consumes the back press; while mBooking is set only the toast is shown
        // and the fragment stays open.
        boolean handled = true;
        if(mBooking){
            ToastUtils.makeText(R.string.bookingBeingProcessedPleaseWait, Toast.LENGTH_LONG);
        }else{
            handled = super.onBackPressed();
        }

        return handled;
    }
}
