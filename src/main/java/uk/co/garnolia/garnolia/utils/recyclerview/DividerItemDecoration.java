package uk.co.garnolia.garnolia.utils.recyclerview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Draws the theme's list divider between the rows of a list.
 * Orientation 0 draws horizontal lines between the rows of a vertical list; any other value draws
 * vertical lines between the columns of a horizontal list.
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {
    private final Drawable mDivider;
    private final boolean mHorizontalLines;

    public DividerItemDecoration(Context context, int orientation) {
        // The theme may have no listDivider. Then nothing is drawn and no gap is left.
        TypedArray attributes = context.obtainStyledAttributes(new int[]{android.R.attr.listDivider});
        mDivider = attributes.getDrawable(0);
        attributes.recycle();
        mHorizontalLines = orientation == 0;
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        if (mDivider == null) {
            return;
        }
        int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            if (mHorizontalLines) {
                // Drawn in the gap getItemOffsets left below each child, past its bottom margin,
                // so the last row is followed by a divider too.
                int top = child.getBottom() + params.bottomMargin;
                mDivider.setBounds(parent.getPaddingLeft(), top, parent.getWidth() - parent.getPaddingRight(),
                        top + getDividerHeight());
            } else {
                int left = child.getRight() + params.rightMargin;
                mDivider.setBounds(left, parent.getPaddingTop(), left + getDividerWidth(),
                        parent.getHeight() - parent.getPaddingBottom());
            }
            mDivider.draw(canvas);
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (mDivider == null) {
            // Without a divider, rows get no gap.
            outRect.set(0, 0, 0, 0);
        } else if (mHorizontalLines) {
            // The room reserved under each row matches the thickness onDraw paints into.
            outRect.set(0, 0, 0, getDividerHeight());
        } else {
            outRect.set(0, 0, getDividerWidth(), 0);
        }
    }

    // A drawable without an intrinsic size (e.g. a plain colour) is drawn 1px thick
    private int getDividerHeight() {
        return Math.max(mDivider.getIntrinsicHeight(), 1);
    }

    private int getDividerWidth() {
        return Math.max(mDivider.getIntrinsicWidth(), 1);
    }
}
