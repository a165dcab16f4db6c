/*
 * Checkbox whose setChecked(boolean, int) can change its state without telling the client's
 * listener. The client's listener is only stored; one internal listener registered in init
 * forwards events while mFireListenerFlag equals FIRE_LISTENER. The two-argument setChecked sets
 * the flag, calls setChecked, then restores FIRE_LISTENER, so suppression works only because the
 * base class calls its listener synchronously during setChecked.
 */
package uk.co.garnolia.garnolia.view;

import android.content.Context;
import android.support.annotation.IntRange;
import android.support.annotation.MainThread;
import android.support.v7.widget.AppCompatCheckBox;
import android.util.AttributeSet;
import android.widget.CompoundButton;

/**
 * Used to check or uncheck without firing the onCheckListener
 */
public class ManualSetCheckBox extends AppCompatCheckBox{
    public static final int FIRE_LISTENER = 1;
    public static final int DONT_FIRE_LISTENER = 0;

    public ManualSetCheckBox(Context context) {
        super(context);
        init();
    }

    public ManualSetCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ManualSetCheckBox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private int mFireListenerFlag = FIRE_LISTENER;
    private CompoundButton.OnCheckedChangeListener mOnCheckChangeListener;

    private void init() {
        // super is needed here, because the override below only stores the listener.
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
        // Replaces the stored listener; null stops forwarding.
        mOnCheckChangeListener = listener;
    }

    @MainThread
    public void setChecked(boolean checked, @IntRange(from = DONT_FIRE_LISTENER, to = FIRE_LISTENER) int fireListener) {
        // Any value other than FIRE_LISTENER suppresses the callback, for example
        // DONT_FIRE_LISTENER (0).
        mFireListenerFlag = fireListener;
        setChecked(checked);
        // Restored right away so later user taps notify the listener again.
        mFireListenerFlag = FIRE_LISTENER;
    }
}
