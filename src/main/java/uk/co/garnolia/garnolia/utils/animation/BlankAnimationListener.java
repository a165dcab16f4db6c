package uk.co.garnolia.garnolia.utils.animation;

import android.animation.ValueAnimator;

/** A UniversalAnimatorListener that does nothing, to override only the callbacks needed. */
public class BlankAnimationListener extends UniversalAnimatorListener {
    /**
     * FlipImageView's listeners override only the callbacks they need. These empty bodies keep the
     * rest doing nothing.
     */
    @Override
    public void onAnimationStart() {
    }

    @Override
    public void onAnimationRepeat() {
    }

    @Override
    public void onAnimationEnd() {
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
    }
}
