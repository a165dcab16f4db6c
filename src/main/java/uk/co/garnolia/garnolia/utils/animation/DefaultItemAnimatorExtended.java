/*
 * Fades removed RecyclerView items to transparent, reports start and finish to the base animator,
 * then restores alpha so the view can be reused.
 */
package uk.co.garnolia.garnolia.utils.animation;

import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPropertyAnimatorCompat;
import android.support.v4.view.ViewPropertyAnimatorListener;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class DefaultItemAnimatorExtended extends DefaultItemAnimator {


    @Override
    public boolean animateRemove(final RecyclerView.ViewHolder holder) {
        // Ending any running animation on the holder first keeps two animations from driving the
        // same view.
        endAnimation(holder);
        View view = holder.itemView;
        final ViewPropertyAnimatorCompat animation = ViewCompat.animate(view);
        animation.setDuration(getRemoveDuration())
                .alpha(0).setListener(new ViewPropertyAnimatorListener() {
            @Override
            public void onAnimationStart(View view) {
                dispatchRemoveStarting(holder);
            }

            @Override
            public void onAnimationEnd(View view) {
                // The listener is cleared because the view's animator is shared, and alpha is
                // restored so a recycled view is not shown invisible.
                animation.setListener(null);
                ViewCompat.setAlpha(view, 1);
                dispatchRemoveFinished(holder);
            }

            @Override
            public void onAnimationCancel(View view) {
                onAnimationEnd(view);
            }
        }).start();
        return true;
    }
}
