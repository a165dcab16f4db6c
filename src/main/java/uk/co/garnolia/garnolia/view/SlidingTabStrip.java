/*
 * Draws the selection underline itself. The layout passes in the page position and scroll offset,
 * and onDraw places a line as wide as the selected tab, moved along by that offset.
 */
package uk.co.garnolia.garnolia.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.widget.LinearLayout;

/**
 * The row of tabs of a {@link SlidingTabLayout}, drawing a line under the selected tab as the pages scroll.
 */
class SlidingTabStrip extends LinearLayout {

    private final Paint mPaint = new Paint();
    private int[] mColors = {0xFFFFFFFF};
    private int mSelectedPosition;
    private float mSelectionOffset;

    SlidingTabStrip(Context context) {
        super(context);
        // LinearLayout skips onDraw unless this flag is cleared, and then no underline would be
        // drawn.
        setWillNotDraw(false);
    }

    void setSelectedIndicatorColors(int... colors) {
        mColors = colors;
        invalidate();
    }

    void onViewPagerPageChanged(int position, float positionOffset) {
        mSelectedPosition = position;
        mSelectionOffset = positionOffset;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mSelectedPosition < getChildCount()) {
            View tab = getChildAt(mSelectedPosition);
            // For example, a tab at 0 that is 100 px wide, with offset 0.5, gives a line from 50
            // to 150, halfway toward the next tab.
            float left = tab.getLeft() + mSelectionOffset * tab.getWidth();
            // Colours repeat by position: with 3 colours, tab 4 uses colours[1].
            mPaint.setColor(mColors[mSelectedPosition % mColors.length]);
            // The line is 3 dp tall and sits on the strip's bottom edge.
            canvas.drawRect(left, getHeight() - 3 * getResources().getDisplayMetrics().density, left + tab.getWidth(), getHeight(), mPaint);
        }
    }
}
