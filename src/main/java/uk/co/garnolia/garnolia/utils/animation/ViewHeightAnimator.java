/*
 * Animates a view's layout height between two values, and when growing from zero or shrinking to
 * zero also scales its top and bottom margins in step. The first animator on a view stores its
 * original margins as a MarginContainer tag, which later animators reuse instead of reading
 * margins already shrunk. The constructor fixes the start height, the change in height and the
 * state; applyTransformation then sets height and margins each frame.
 */
package uk.co.garnolia.garnolia.utils.animation;

import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

public class ViewHeightAnimator extends Animation {
    protected final int originalHeight;
    protected final View view;
    /**
     * Total height change, for example from 200 to 50 gives -150.
     */
    protected float perValue;
    protected MarginContainer margins;

    protected int state;

    /**Int refers to whether we're striking from zero height, or to zero height, or ignoring margins all together because we're trying to move from a non-zero to non-zero**/
    private static final int APPEARING = 1;
    private static final int DISAPPEARING = -1;
    private static final int RESIZING = 0;


    public ViewHeightAnimator(View v, int fromHeight, int toHeight) {
        this.view = v;
        this.originalHeight = fromHeight;

        // A tag that is not a MarginContainer leaves margins null, so margins are not animated for
        // this view.
        if (v.getTag() != null) {
            // Flaw, tag might be needed for something else.
            // However this will get away with it
            if (v.getTag() instanceof MarginContainer) {
                this.margins = (MarginContainer) v.getTag();
            } else {
                Log.e("ViewHeightAnimator", "Shrinking/Growing view already has tag!!!");
            }
        } else  if (v.getLayoutParams() instanceof LinearLayout.LayoutParams){
            this.margins = new MarginContainer(((LinearLayout.LayoutParams) v.getLayoutParams()).topMargin, ((LinearLayout.LayoutParams) v.getLayoutParams()).bottomMargin);
            v.setTag(this.margins);
        } else if (v.getLayoutParams() instanceof FrameLayout.LayoutParams) {
            this.margins = new MarginContainer(((FrameLayout.LayoutParams) v.getLayoutParams()).topMargin, ((FrameLayout.LayoutParams) v.getLayoutParams()).bottomMargin);
            v.setTag(this.margins);
        }

        perValue = toHeight - fromHeight;
        // toHeight is checked first, so a change from 0 to 0 counts as disappearing.
        if (toHeight == 0) {
            this.state = DISAPPEARING;
        } else if (fromHeight == 0) {
            this.state = APPEARING;
        } else {
            // The state is 0
            state = RESIZING;
            // Set the top + bottom to the margins if the animator loops
            if (margins != null && v.getLayoutParams() instanceof LinearLayout.LayoutParams) {
                //TODO Make this check for all ViewGroups, uses MarginLayoutParams somehow
                ((LinearLayout.LayoutParams) v.getLayoutParams()).topMargin = margins.top;
                ((LinearLayout.LayoutParams) v.getLayoutParams()).bottomMargin = margins.bottom;
            } else {
                // For FrameLayout parents, as for LinearLayout above, a resize restores the full
                // stored margins, which an earlier appear or disappear animation may have left
                // scaled down.
                if (margins != null && v.getLayoutParams() instanceof FrameLayout.LayoutParams) {
                    ((FrameLayout.LayoutParams) v.getLayoutParams()).topMargin = margins.top;
                    ((FrameLayout.LayoutParams) v.getLayoutParams()).bottomMargin = margins.bottom;
                }
            }
        }
    }

    private static class MarginContainer {
        int top;
        int bottom;

        public MarginContainer(int top, int bottom) {
            this.top = top;
            this.bottom = bottom;
        }
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // From 100 to 300 at interpolatedTime 0.5 this gives 100 + 200 * 0.5 = 200; the cast
        // truncates toward zero.
        view.getLayoutParams().height = (int) (originalHeight + perValue * interpolatedTime);

        if (margins != null && state != RESIZING) {
            if (state == DISAPPEARING) {
                // Flipping the fraction makes the margins shrink from full to zero while
                // disappearing; a top margin of 16 at time 0.25 becomes (int)(16 * 0.75) = 12.
                interpolatedTime = 1 - interpolatedTime;
            }

            if(view.getLayoutParams() instanceof LinearLayout.LayoutParams) {
                ((LinearLayout.LayoutParams) view.getLayoutParams()).topMargin = (int) (margins.top * interpolatedTime);
                ((LinearLayout.LayoutParams) view.getLayoutParams()).bottomMargin = (int) (margins.bottom * interpolatedTime);
            } else if (view.getLayoutParams() instanceof FrameLayout.LayoutParams) {
                ((FrameLayout.LayoutParams) view.getLayoutParams()).topMargin = (int) (margins.top * interpolatedTime);
                ((FrameLayout.LayoutParams) view.getLayoutParams()).bottomMargin = (int) (margins.bottom * interpolatedTime);
            }

        }

        // The layout params were changed in place, so a layout pass is needed for the new size to
        // show.
        view.requestLayout();
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }

    @Override
    public void start() {
        view.startAnimation(this);
    }
}
