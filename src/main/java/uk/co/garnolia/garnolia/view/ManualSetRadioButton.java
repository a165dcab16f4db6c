/*
 * Radio button that can be checked or unchecked in code without notifying the client's listener.
 * The listener passed to setOnCheckedChangeListener is only stored, and a single internal listener
 * installed in init forwards events while mFireListenerFlag equals FIRE_LISTENER.
 * setChecked(boolean, int) sets the flag around a normal setChecked call and then resets it,
 * relying on the callback firing inside that call.
 */
package uk.co.garnolia.garnolia.view;

import android.content.Context;
import android.support.annotation.IntRange;
import android.support.annotation.MainThread;
import android.support.v7.widget.AppCompatRadioButton;
import android.util.AttributeSet;
import android.widget.CompoundButton;

public class ManualSetRadioButton extends AppCompatRadioButton {
    public static final int FIRE_LISTENER = 1;
    public static final int DONT_FIRE_LISTENER = 0;

    public ManualSetRadioButton(Context context) {
        super(context);
        init();
    }

    public ManualSetRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ManualSetRadioButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private int mFireListenerFlag = FIRE_LISTENER;
    private CompoundButton.OnCheckedChangeListener mOnCheckChangeListener;

    private void init() {
        // super registers the forwarding listener directly, because the override below would only
        // store it.
        super.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                    boolean isChecked) {
                if (mOnCheckChangeListener != null){
                    if(mFireListenerFlag == FIRE_LISTENER)
                        mOnCheckChangeListener.onCheckedChanged(buttonView, isChecked);
                }
            }
        });

    }

    @Override
    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        // The new listener replaces any earlier one; null turns forwarding off.
        mOnCheckChangeListener = listener;
    }

    @MainThread
    public void setChecked(boolean checked, @IntRange(from = DONT_FIRE_LISTENER, to = FIRE_LISTENER) int fireListener) {
        // Only FIRE_LISTENER lets the event through; DONT_FIRE_LISTENER or any other value blocks
        // it for this call.
        mFireListenerFlag = fireListener;
        setChecked(checked);
        // Reset so clicks and plain setChecked calls notify the listener again.
        mFireListenerFlag = FIRE_LISTENER;
    }

}
