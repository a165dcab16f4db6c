/*
 * Reports delete presses through two paths. KEYCODE_DEL key events, from hardware or soft keys,
 * reach onKeyDown. Soft keyboards that delete by editing the text call deleteSurroundingText on
 * the wrapped input connection. Both paths call notifyBackKey, which does nothing without a
 * listener, and then hand on to the default handling so the text is still deleted.
 */
package uk.co.garnolia.garnolia.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.widget.EditText;

/**
 * An EditText that tells its listener when the delete (back) key is pressed, also on soft keyboards.
 */
public class BackKeyEditText extends EditText {
    public interface OnBackKeyPressedListener {
        void onBackKey();
    }

    private OnBackKeyPressedListener mOnBackKeyListener;

    public BackKeyEditText(Context context) {
        super(context);
    }

    public BackKeyEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BackKeyEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnBackKeyListener(OnBackKeyPressedListener listener) {
        mOnBackKeyListener = listener;
    }

    private void notifyBackKey() {
        if (mOnBackKeyListener != null) {
            mOnBackKeyListener.onBackKey();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The listener is told before the default handling, and also when the field is already
        // empty, since the key event arrives whatever the text.
        if (keyCode == KeyEvent.KEYCODE_DEL) {
            notifyBackKey();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        // a key the soft keyboard sends reaches onKeyDown
        return new InputConnectionWrapper(super.onCreateInputConnection(outAttrs), true) {
            @Override
            public boolean deleteSurroundingText(int beforeLength, int afterLength) {
                notifyBackKey();
                return super.deleteSurroundingText(beforeLength, afterLength);
            }
        };
    }
}
