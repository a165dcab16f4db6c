package uk.co.garnolia.garnolia.utils;

import android.text.Editable;
import android.text.TextWatcher;

/** A TextWatcher that does nothing, to override only the callbacks needed. */
public class BlankTextWatcher implements TextWatcher {
    /**
     * Subclasses such as PriceTextWatcher override only afterTextChanged. These empty bodies keep
     * the other callbacks doing nothing.
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
