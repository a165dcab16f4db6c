package uk.co.garnolia.garnolia.view;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The tabs of a {@link ViewPager}: one tab per page, titled with the page's title, in a {@link SlidingTabStrip}
 * that underlines the selected one. Subclasses give the tab views: {@link #createModifiedTabView} and the
 * {@link TextView} in it that shows the title, {@link #createModifiedTabTextView}.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    protected SlidingTabStrip mTabStrip;
    private boolean mDistributeEvenly;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setHorizontalScrollBarEnabled(false);
        // Lets the strip stretch to the full width when the tabs are narrower, which even
        // distribution relies on.
        setFillViewport(true);
        mTabStrip = new SlidingTabStrip(context);
        addView(mTabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    public void setDistributeEvenly(boolean distributeEvenly) {
        mDistributeEvenly = distributeEvenly;
    }

    public void setSelectedIndicatorColors(int... colors) {
        mTabStrip.setSelectedIndicatorColors(colors);
    }

    public void setViewPager(final ViewPager viewPager) {
        // Removes tabs from any earlier call before adding one per page.
        mTabStrip.removeAllViews();
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Forwards the page position and offset to the strip on every scroll step.
                mTabStrip.onViewPagerPageChanged(position, positionOffset);
            }
        });

        PagerAdapter adapter = viewPager.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            final int position = i;
            View tabView = createModifiedTabView(i, adapter.getCount());
            // When distributed evenly, each tab has zero width and weight 1, so they share the
            // width equally. Otherwise each tab is as wide as its content.
            mTabStrip.addView(tabView, mDistributeEvenly ? new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1)
                    : new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            // This must come after addView, because the default title lookup finds the tab in the
            // strip by position.
            createModifiedTabTextView(i, adapter.getCount()).setText(adapter.getPageTitle(i));
            tabView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(position);
                }
            });
        }
    }

    /**
     * @return the view of the tab at this position
     */
    protected View createModifiedTabView(int position, int count) {
        // The default tab is a plain TextView, which the default createModifiedTabTextView returns
        // as its own title view.
        return new TextView(getContext());
    }

    /**
     * @return the view that shows the title in the tab just made by {@link #createModifiedTabView}
     */
    protected TextView createModifiedTabTextView(int position, int count) {
        // Casts the strip's child at this position, so this default fits only tab views that are
        // themselves TextViews.
        return (TextView) mTabStrip.getChildAt(position);
    }
}
