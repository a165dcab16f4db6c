/*
 * After each edit, rewrites the watched field as the formatted price, capped at the maximum, and
 * passes the number to the listener.
 */
package uk.co.garnolia.garnolia.utils;

import android.text.Editable;
import android.widget.EditText;

/** Keeps an EditText a £ price as digits are typed (a cash register's entry), at most maxValue, and reports it. */
public class PriceTextWatcher extends BlankTextWatcher {

    public interface OnPriceChangedListener {
        void onPriceChanged(float price);
    }

    private final EditText mTarget;
    private final float mMaxValue;
    private OnPriceChangedListener mListener;

    public PriceTextWatcher(EditText target, float maxValue) {
        mTarget = target;
        mMaxValue = maxValue;
    }

    public void setPriceChangeListener(OnPriceChangedListener listener) {
        mListener = listener;
    }

    @Override
    public void afterTextChanged(Editable s) {
        // The cap is applied before formatting, so with maxValue 50 any larger typed amount is
        // both shown and reported as 50.
        float price = Math.min(ActivityUtils.getPriceFromFormattedString(s.toString()), mMaxValue);
        String formatted = ActivityUtils.getFormattedPrice(price);
        if (!formatted.equals(s.toString())) {
            // The watcher is detached while the text is set, because setText would otherwise call
            // back into this method. The cursor is moved to the end so that further digits are
            // appended.
            mTarget.removeTextChangedListener(this);
            mTarget.setText(formatted);
            mTarget.setSelection(formatted.length());
            mTarget.addTextChangedListener(this);
        }
        // The price is reported on every edit, even when the text needed no rewrite.
        if (mListener != null) {
            mListener.onPriceChanged(price);
        }
    }
}
