package uk.co.garnolia.garnolia.utils.animation;

import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.FloatEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;

/**
 * Static helpers that build view animations and, unless the name starts with get, start them
 * immediately. UniversalAnimatorListener serves both Animator-based and Animation-based listeners.
 */
public class AnimationUtils {

    /**
     * Animates View to Full Height
     * @param viewToAnimate the View to apply the fade animation to
     * @param time the time (in milliseconds) to spend animating in the view
     * @param onAnimationEndListener a callback to be called when the animation ends
     */
    public static void animateExpanded(final View viewToAnimate, final int time, @Nullable final UniversalAnimatorListener onAnimationEndListener) {

        // Get the height of the View at its max
        int height = getMaxViewHeight(viewToAnimate);

        // Apply the height Animation
        getHeightAnimation(viewToAnimate, time, viewToAnimate.getHeight(), height, onAnimationEndListener).start();
    }

    /**
     * Animates View to Zero height
     * @param viewToAnimate the View to apply the fade animation to
     * @param time the time (in milliseconds) to spend animating in the view
     * @param onAnimationEndListener a callback to be called when the animation ends
     */
    public static void animateMinimised(final View viewToAnimate, final int time, @Nullable final UniversalAnimatorListener onAnimationEndListener) {
        // Apply the height Animation
        getHeightAnimation(viewToAnimate, time, viewToAnimate.getHeight(), 0, onAnimationEndListener).start();
    }

    /**
     * Animates the alpha value for the View to 1.0f
     * @param viewToAnimate the View to apply the fade animation to
     * @param time the time (in milliseconds) to spend animating in the view
     * @param onAnimationEndListener a callback to be called when the animation ends
     */
    public static void animateToVisible(final View viewToAnimate, final int time, @Nullable final UniversalAnimatorListener onAnimationEndListener) {
        // The fade always starts at alpha 0, so a partly visible view jumps to transparent first.
        getVisibilityAnimation(viewToAnimate, time, 0.0f, 1.0f, onAnimationEndListener).start();
    }

    /**
     * Animates the alpha value for the View to 0.0f
     * @param viewToAnimate the View to apply the fade animation to
     * @param time the time (in milliseconds) to spend animating out the view
     * @param onAnimationEndListener a callback to be called when the animation ends
     */
    public static void animateToGone(final View viewToAnimate, final int time, @Nullable final UniversalAnimatorListener onAnimationEndListener) {
        // The fade always starts at alpha 1, so a partly faded view jumps to opaque first.
        getVisibilityAnimation(viewToAnimate, time, 1.0f, 0.0f, onAnimationEndListener).start();
    }

    /**
     * Animates the rotation of the view from one degree to another
     * @param toAnimate the View to apply the rotation animation to
     * @param time the time (in milliseconds) to spend animating out the view
     * @param from the degree of rotation to start at
     * @param to the degree of rotation to end at
     * @param onAnimationEndListener a callback to be called when the animation ends
     */
    public static void animateRotate(final View toAnimate, final int time, final int from, final int to, @Nullable final UniversalAnimatorListener onAnimationEndListener) {
        getRotateAnimation(toAnimate, time, from, to, onAnimationEndListener).start();
    }

    /**
     * Animates the view to nothing (animate it to being gone, then scale the y value to 0)
     * @param viewToAnimate the View to apply the fade animation to
     * @param onAnimationEndListener a callback to be called when the animation ends
     */
    public static void animateToDisappeared(final View viewToAnimate, @Nullable final UniversalAnimatorListener onAnimationEndListener) {
        // Two phases run one after the other: a short fade-out, then a medium Y collapse. The
        // total time is short plus medium.
        final Context context = viewToAnimate.getContext();
        final int mediumAnimationTime = context.getResources().getInteger(android.R.integer.config_mediumAnimTime);
        final int shortAnimationTime = context.getResources().getInteger(android.R.integer.config_shortAnimTime);

        animateToGone(viewToAnimate, shortAnimationTime, new BlankAnimationListener() {
            @Override
            public void onAnimationEnd() {
                // X stays at 1.0 and only Y shrinks to 0. The view still takes its layout space
                // until it is set GONE below.
                animateScale(viewToAnimate, mediumAnimationTime, 1.0f, 1.0f, 1.0f, 0.0f, new BlankAnimationListener() {
                    @Override
                    public void onAnimationEnd() {
                        viewToAnimate.setVisibility(View.GONE);
                        //Reset the scale, so if it's re-enabled we don't get any wierd glitchy scaling
                        viewToAnimate.setScaleY(1.0f);

                        // The caller's listener fires only after both phases have finished.
                        if (onAnimationEndListener != null) {
                            onAnimationEndListener.onAnimationEnd();
                        }
                    }
                });
            }
        });

    }

    /**
     * Animates the view into view (scale the y value up from 0, then fade it in)
     * @param viewToAnimate the View to apply the fade animation to
     * @param onAnimationEndListener a callback to be called when the animation ends
     */
    public static void animateToAppeared(final View viewToAnimate, @Nullable final UniversalAnimatorListener onAnimationEndListener) {
        final Context context = viewToAnimate.getContext();
        // Alpha 0 with VISIBLE means the view takes its space and grows invisibly, and only shows
        // once the fade runs.
        viewToAnimate.setAlpha(0.0f);
        viewToAnimate.setVisibility(View.VISIBLE);
        final int mediumAnimationTime = context.getResources().getInteger(android.R.integer.config_mediumAnimTime);
        final int shortAnimationTime = context.getResources().getInteger(android.R.integer.config_shortAnimTime);

        animateScale(viewToAnimate, mediumAnimationTime, 1.0f, 1.0f, 0.0f, 1.0f, new BlankAnimationListener() {
            @Override
            public void onAnimationEnd() {
                // The caller's listener is passed on to the final fade, so it fires after both
                // phases. Null is accepted there.
                animateToVisible(viewToAnimate, shortAnimationTime, onAnimationEndListener);
            }
        });
    }

    /**
     * Animates the view to become visible and call a callback when done
     * @param toAnimate the View to apply the fade animation to
     * @param onAnimationEndListener a callback to be called when the animation ends
     */
    public static void rotateToVisible(final View toAnimate, @Nullable final UniversalAnimatorListener onAnimationEndListener) {
        // Get system's most go-to animation time
        int animationTime = toAnimate.getContext().getResources().getInteger(android.R.integer.config_mediumAnimTime);

        AnimatorSet animatorSet = new AnimatorSet();
        // Scale, rotation and fade run together. A full 0 to 360 turn ends at the start
        // orientation.
        animatorSet.play(getXScaleAnimation(toAnimate, 0.0f, 1.0f))
                .with(getYScaleAnimation(toAnimate, 0.0f, 1.0f))
                .with(getRotateAnimation(toAnimate, animationTime, 0, 360, new BlankAnimationListener()))
                .with(getVisibilityAnimation(toAnimate, animationTime, 0.0f, 1.0f, new BlankAnimationListener()));
        // The set's duration replaces the duration of every child animation.
        animatorSet.setDuration(animationTime);
        if (onAnimationEndListener != null) {
            animatorSet.addListener(onAnimationEndListener);
        }
        animatorSet.start();
    }

    /**
     * Animates the view to become invisible and call a callback when done
     * @param toAnimate the View to apply the fade animation to
     * @param onAnimationEndListener a callback to be called when the animation ends
     */
    public static void rotateToGone(final View toAnimate, @Nullable final UniversalAnimatorListener onAnimationEndListener) {
        // Get system's most go-to animation time
        int animationTime = toAnimate.getContext().getResources().getInteger(android.R.integer.config_mediumAnimTime);

        AnimatorSet animatorSet = new AnimatorSet();
        // Visibility is never changed here. The view ends transparent and at scale 0 but keeps its
        // layout space.
        animatorSet.play(getXScaleAnimation(toAnimate, 1.0f, 0.0f))
                .with(getYScaleAnimation(toAnimate, 1.0f, 0.0f))
                .with(getRotateAnimation(toAnimate, animationTime, 360, 0, new BlankAnimationListener()))
                .with(getVisibilityAnimation(toAnimate, animationTime, 1.0f, 0.0f, new BlankAnimationListener()));
        animatorSet.setDuration(animationTime);
        if (onAnimationEndListener != null) {
            animatorSet.addListener(onAnimationEndListener);
        }
        animatorSet.start();
    }

    /**
     * Already started when returned. The set is returned so the caller can cancel it or add
     * listeners. The listener is added without a null check.
     */
    public static AnimatorSet animateScale(final View toAnimate, int time, float fromScaleX, float toScaleX, float fromScaleY, float toScaleY, UniversalAnimatorListener onAnimationEndListener) {
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.play(getXScaleAnimation(toAnimate, fromScaleX, toScaleX))
                .with(getYScaleAnimation(toAnimate, fromScaleY, toScaleY));
        animatorSet.setDuration(time);
        animatorSet.setInterpolator(new FastOutSlowInInterpolator());
        animatorSet.addListener(onAnimationEndListener);
        animatorSet.start();
        return animatorSet;
    }

    /**
     * Moves the view by rewriting its layout top and left, not its translation. A later layout
     * pass can put it back. The listener is added without a null check.
     */
    public static void animateTranslate(final View toMove, int time, float fromX, float toX, float fromY, float toY, UniversalAnimatorListener onAnimationEndListener) {
        final ValueAnimator xAnim = ValueAnimator.ofFloat(fromX, toX);
        final ValueAnimator yAnim = ValueAnimator.ofFloat(fromY, toY);

        // Only the Y animator has an update listener. It also reads X, which stays in step because
        // both share one set, duration and interpolator.
        yAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // intValue truncates, so 12.7 becomes pixel 12.
                toMove.setTop(((Float) yAnim.getAnimatedValue()).intValue());
                toMove.setLeft(((Float) xAnim.getAnimatedValue()).intValue());
            }
        });

        AnimatorSet set = new AnimatorSet();
        set.play(xAnim).with(yAnim);
        set.setDuration(time);
        set.setInterpolator(new AccelerateDecelerateInterpolator());
        set.addListener(onAnimationEndListener);
        set.start();

    }



    private static ObjectAnimator getRotateAnimation(View toAnimate, int time, int from, int to, @Nullable UniversalAnimatorListener onAnimationEndListener) {
        // The int degrees are widened to float for the "rotation" property.
        ObjectAnimator anim = ObjectAnimator.ofFloat(toAnimate, "rotation", from, to);
        anim.setDuration(time);
        anim.setInterpolator(new AccelerateDecelerateInterpolator());
        if (onAnimationEndListener != null) {
            anim.addListener(onAnimationEndListener);
        }
        return anim;
    }

    public static ObjectAnimator getVisibilityAnimation(final View viewToAnimate, int time, float from, float to, @Nullable final UniversalAnimatorListener onAnimationEndListener) {
        // Without an interpolator this uses the ValueAnimator default.
        final ObjectAnimator animator = ObjectAnimator.ofObject(viewToAnimate, "alpha", new FloatEvaluator(), from, to);
        animator.setDuration(time);
        if (onAnimationEndListener != null) {
            animator.addListener(onAnimationEndListener);
        }

        return animator;
    }

    private static ObjectAnimator getXScaleAnimation(View toAnimate, float fromScaleX, float toScaleX) {
        return ObjectAnimator.ofFloat(toAnimate, View.SCALE_X, fromScaleX, toScaleX);
    }

    private static ObjectAnimator getYScaleAnimation(View toAnimate, float fromScaleY, float toScaleY) {
        return ObjectAnimator.ofFloat(toAnimate, View.SCALE_Y, fromScaleY, toScaleY);
    }

    /**
     * The result is a view Animation, not an Animator, and it is not started. The constructor
     * already reads and may set the view's tag and margins.
     */
    public static Animation getHeightAnimation(final View viewToAnimate, int time, int fromHeight, int toHeight, @Nullable final UniversalAnimatorListener onAnimationEndListener) {
        ViewHeightAnimator anim = new ViewHeightAnimator(viewToAnimate, fromHeight, toHeight);
        anim.setDuration(time);
        anim.setInterpolator(new AccelerateDecelerateInterpolator());
        if (onAnimationEndListener != null) {
            anim.setAnimationListener(onAnimationEndListener);
        }

        return anim;
    }

    /**
     * Not started and given no duration. The listener gets each frame's colour through
     * onAnimationUpdate and the lifecycle callbacks through the same object.
     */
    public static ValueAnimator getColourAnimation(int fromColor, int toColor, @NonNull UniversalAnimatorListener listener) {
        ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), fromColor, toColor);
        colorAnimation.addUpdateListener(listener);
        colorAnimation.addListener(listener);
        return colorAnimation;
    }

    /**
     * The parent must be a View and already laid out. Measuring at the parent's exact width with
     * an unspecified height gives the view's full natural height. If the parent's width is still
     * 0, the height is measured for zero width.
     */
    public static int getMaxViewHeight(View view) {
        // Get the height of the View at its max
        view.measure(View.MeasureSpec.makeMeasureSpec(((View) view.getParent()).getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // Only the measured height is returned. Nothing is applied, and margins are not included.
        return view.getMeasuredHeight();
    }

}
