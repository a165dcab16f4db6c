/*
 * Adapts the three Android animation listener interfaces to one set of no-argument callbacks, so a
 * single subclass can be passed to both view Animations and property Animators. Start, repeat and
 * end from both kinds are final and forward to the abstract methods. Cancel, pause and resume do
 * nothing unless overridden. The class stays abstract, so subclasses must also supply
 * onAnimationUpdate.
 */
package uk.co.garnolia.garnolia.utils.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.animation.Animation;

/**
 * @see android.animation.Animator.AnimatorListener
 * @see android.view.animation.Animation.AnimationListener
 * @see android.animation.ValueAnimator.AnimatorUpdateListener
 */
public abstract class UniversalAnimatorListener extends AnimatorListenerAdapter implements Animation.AnimationListener, ValueAnimator.AnimatorUpdateListener {

    // Shared callbacks for both Animation and Animator events
    public abstract void onAnimationStart();

    public abstract void onAnimationRepeat();

    public abstract void onAnimationEnd();

    @Override
    final public void onAnimationStart(Animation animation) {
        onAnimationStart();
    }

    @Override
    final public void onAnimationRepeat(Animation animation) {
        onAnimationRepeat();
    }

    @Override
    final public void onAnimationEnd(Animation animation) {
        onAnimationEnd();
    }


    @Override
    final public void onAnimationStart(Animator animation) {
        onAnimationStart();
    }

    @Override
    final public void onAnimationRepeat(Animator animation) {
        onAnimationRepeat();
    }

    @Override
    final public void onAnimationEnd(Animator animation) {
        onAnimationEnd();
    }

    /**
     * A cancelled Animator still calls onAnimationEnd afterwards, so end callbacks run for
     * cancelled animations too.
     */
    @Override
    public void onAnimationCancel(Animator animation) {
        // Intentionally empty
    }

    @Override
    public void onAnimationPause(Animator animation) {
        // Intentionally empty
    }

    @Override
    public void onAnimationResume(Animator animation) {
        // Intentionally empty
    }


}
