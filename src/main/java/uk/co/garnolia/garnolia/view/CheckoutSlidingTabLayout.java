/*
 * SlidingTabLayout variant whose tabs are inflated from a checkout-specific layout.
 * createModifiedTabView keeps the new tab's text view in a field, and createModifiedTabTextView
 * returns that field, so it gives the right view only when called after createModifiedTabView for
 * the same tab.
 */
package uk.co.garnolia.garnolia.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import uk.co.garnolia.garnolia.R;

public class CheckoutSlidingTabLayout extends SlidingTabLayout {
    public CheckoutSlidingTabLayout(Context context) {
        super(context);
    }

    public CheckoutSlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    public CheckoutSlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Holds the text view of the most recently inflated tab only.
     */
    TextView mTextView;

    @Override
    protected View createModifiedTabView(int adapterPosition, int count) {

        // Inflates the checkout tab layout and keeps its text view for createModifiedTabTextView
        View toReturn = LayoutInflater.from(getContext()).inflate(R.layout.view_payments_checkout_tabtextview, mTabStrip, false);
        mTextView = (TextView) toReturn.findViewById(R.id.textView);
        return toReturn;
    }

    @Override
    protected TextView createModifiedTabTextView(int adapterPosition, int count) {
        return mTextView;
    }
}
