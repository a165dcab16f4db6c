/*
 * A tab strip whose tabs are inflated from a payment tab layout. The tab at index 2 shows a basket
 * icon, and every other tab shows its text view. createModifiedTabView builds each tab, and
 * createModifiedTabTextView hands back the text view found in the tab built last.
 */
package uk.co.garnolia.garnolia.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import uk.co.garnolia.garnolia.R;

public class PaymentsSlidingTabLayout extends SlidingTabLayout {
    /**
     * Text view of the most recently created tab. Every createModifiedTabView call overwrites it.
     */
    TextView mTextView;

    public PaymentsSlidingTabLayout(Context context) {
        super(context);
    }

    public PaymentsSlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PaymentsSlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected View createModifiedTabView(int position, int adapterCount) {
        // The tab is inflated against mTabStrip to get its layout params but is not attached here.
        View toReturn = LayoutInflater.from(getContext()).inflate(R.layout.view_payment_tab, mTabStrip, false);
        mTextView = (TextView) toReturn.findViewById(R.id.textView);
        ImageView basketImage = (ImageView) toReturn.findViewById(R.id.imageView);
        if(position == 2) {
            basketImage.setImageResource(R.drawable.ic_white_shopping_basket_24dp);
            basketImage.setVisibility(VISIBLE);
        }else{
            mTextView.setVisibility(VISIBLE);
        }
        return toReturn;
    }

    @Override
    protected TextView createModifiedTabTextView(int position, int adapterCount) {
        // The position is ignored and the last created tab's text view is returned. It matches the
        // tab only when called right after createModifiedTabView for the same position.
        return mTextView;
    }
}
