/*
 * A FrameLayout that can be switched to take every touch gesture away from its children.
 * setCatchTaps sets the flag that each intercept check reads.
 */
package uk.co.garnolia.garnolia.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class TouchCatchingFrameLayout extends FrameLayout {

    private boolean mCatchTaps = false;

    public TouchCatchingFrameLayout(Context context) {
        super(context);
    }

    public TouchCatchingFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TouchCatchingFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setCatchTaps(boolean catchTaps){
        mCatchTaps = catchTaps;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning true sends the gesture to this layout's own onTouchEvent, so the children stop
        // receiving its events. Returning false leaves dispatch unchanged.
        return mCatchTaps;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return super.onTouchEvent(ev);
    }
}
