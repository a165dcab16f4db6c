/*
 * Holds two faces, the caller's drawable and a tick loaded once in the constructor, and shows
 * whichever one mIsFlipped selects. A click flips the view with an animation and calls onClick.
 * setFlipped either animates to a new state or jumps to it at once. The animation turns the view
 * edge-on, swaps the face while it cannot be seen, then turns it back. mAnimator holds the running
 * set so that a newer flip or a jump can cancel it.
 */
package uk.co.garnolia.garnolia.view;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.widget.ImageView;

import uk.co.garnolia.garnolia.R;
import uk.co.garnolia.garnolia.utils.animation.BlankAnimationListener;

/**
 * An ImageView with two faces: the drawable set with {@link #setDrawable(Drawable)} and, when flipped,
 * a "selected" tick. A click flips it with an animation and tells the {@link OnFlipListener}.
 */
public class FlipImageView extends ImageView {
    private Drawable mDrawable;
    private final Drawable mFlippedDrawable;
    private boolean mIsFlipped = false;
    private OnFlipListener mListener;
    /**
     * The flip animation now running, or null when none is running.
     */
    private AnimatorSet mAnimator;

    public interface OnFlipListener {
        void onClick(FlipImageView view);

        void onFlipStart(FlipImageView view);

        void onFlipEnd(FlipImageView view);
    }

    public FlipImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mFlippedDrawable = ContextCompat.getDrawable(context, R.drawable.ic_white_done_48dp);
        setClickable(true);
    }

    public void setOnFlipListener(OnFlipListener listener) {
        mListener = listener;
    }

    /** Sets the front face */
    public void setDrawable(Drawable drawable) {
        mDrawable = drawable;
        // While the tick is showing, the new front face is only stored; it appears on the next
        // flip back.
        if (!mIsFlipped) {
            setImageDrawable(drawable);
        }
    }

    public void setFlipped(boolean flipped, boolean animated) {
        if (animated) {
            // Asking for the state already held does nothing, so no listener is called. The state
            // changes before the animation starts, so the face swap halfway through reads the new
            // value.
            if (flipped != mIsFlipped) {
                mIsFlipped = flipped;
                startFlipAnimation();
            }
        } else {
            // Views are recycled in lists, so stop any flip still running
            if (mAnimator != null) {
                mAnimator.cancel();
                mAnimator = null;
            }
            mIsFlipped = flipped;
            // Resets any part-way angle, such as 45°, left behind by a cancelled flip.
            setRotationY(0);
            showCurrentFace();
        }
    }

    @Override
    public boolean performClick() {
        // Flips first, then calls the listener's onClick, and then super runs any OnClickListener.
        setFlipped(!mIsFlipped, true);
        if (mListener != null) {
            mListener.onClick(this);
        }
        return super.performClick();
    }

    private void showCurrentFace() {
        setImageDrawable(mIsFlipped ? mFlippedDrawable : mDrawable);
    }

    /** Turns the view edge-on, swaps the face, and turns it back */
    private void startFlipAnimation() {
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        // Each half takes half of the platform's short animation time; if that time were 200 ms,
        // each half would take 100 ms.
        int halfTime = getResources().getInteger(android.R.integer.config_shortAnimTime) / 2;

        ObjectAnimator turnAway = ObjectAnimator.ofFloat(this, "rotationY", 0f, 90f);
        turnAway.setDuration(halfTime);
        turnAway.addListener(new BlankAnimationListener() {
            @Override
            public void onAnimationEnd() {
                // At 90° the image is edge-on and unseen, so the swap is hidden. It shows whatever
                // mIsFlipped holds at that moment.
                showCurrentFace();
            }
        });
        // Starting from -90° brings the new face in from the opposite edge, so the turn continues
        // in one direction instead of reversing.
        ObjectAnimator turnBack = ObjectAnimator.ofFloat(this, "rotationY", -90f, 0f);
        turnBack.setDuration(halfTime);

        final AnimatorSet animator = new AnimatorSet();
        animator.playSequentially(turnAway, turnBack);
        animator.addListener(new BlankAnimationListener() {
            @Override
            public void onAnimationStart() {
                if (mListener != null) {
                    mListener.onFlipStart(FlipImageView.this);
                }
            }

            @Override
            public void onAnimationEnd() {
                // Clears the field only if it still holds this set, so an older set that ends
                // after a newer one has started cannot drop the newer one.
                if (mAnimator == animator) {
                    mAnimator = null;
                }
                if (mListener != null) {
                    mListener.onFlipEnd(FlipImageView.this);
                }
            }
        });
        mAnimator = animator;
        animator.start();
    }
}
