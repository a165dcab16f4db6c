/*
 * Shows a full-screen progress screen and tells a caller-supplied listener once the screen is
 * visible. An Intent cannot carry the listener object. So startProgressActivity stores it in a
 * static SparseArray under an increasing counter and puts only that key and the label in the
 * extras. onCreate looks the listener up by the key, and finish removes it. The listener then does
 * its work and can change the label through setText. The back button is ignored, so the screen
 * closes only through finish.
 */
package uk.co.garnolia.garnolia.ui.common.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.SparseArray;
import android.view.View;
import android.widget.TextView;

import uk.co.garnolia.garnolia.R;
import uk.co.garnolia.garnolia.utils.BundleUtils;
import uk.co.garnolia.garnolia.utils.animation.AnimationUtils;
import uk.co.garnolia.garnolia.utils.animation.BlankAnimationListener;

public class ProgressActivity extends CommonActivityParent {
    /**
     * Last key handed out, so the first launch gets 1. It is incremented under the sListeners lock
     * so that concurrent callers get distinct keys.
     */
    private static int sCount = 0;
    /**
     * Maps each launch key to its listener until that screen finishes.
     */
    private static final SparseArray<ProgressActivityListener> sListeners = new SparseArray<>();

    Handler mHandler;
    View mRoot;
    TextView mInProgress;
    ProgressActivityListener mListener;

    public void setText(String text) {
        mInProgress.setText(text);
    }

    public static void startProgressActivity(Context context, String progressLabel, ProgressActivityListener listener) {
        Bundle bundle = new Bundle();
        synchronized (sListeners) {
            sCount++;
            sListeners.put(sCount, listener);
            BundleUtils.addIntToBundle(bundle, sCount);
        }
        BundleUtils.addStringToBundle(bundle, progressLabel);
        Intent newIntent = new Intent(context, ProgressActivity.class);
        newIntent.putExtras(bundle);
        context.startActivity(newIntent);
    }

    /**
     * This screen's key into sListeners; a value of -1 is treated as a malformed launch.
     */
    int mInstanceCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_in_progress);
        mHandler = new Handler();
        mRoot = findViewById(R.id.root);
        mInProgress = (TextView) findViewById(R.id.textView);

        // A launch that did not go through startProgressActivity carries no key and fails here.
        mInstanceCount = BundleUtils.getIntFromBundle(getIntent().getExtras());
        if (mInstanceCount == -1) {
            throw new RuntimeException("Progress Activity started with Malformed Bundle");
        }
        // A null listener is tolerated, because onProgressVisible skips the call.
        mListener = sListeners.get(mInstanceCount);
        mInProgress.setText(BundleUtils.getStringFromBundle(getIntent().getExtras()));
    }

    @Override
    protected void onLayout(Bundle savedInstanceState) {
        super.onLayout(savedInstanceState);
        // On first creation the root fades in and the listener fires when the animation ends. On
        // recreation the root is shown at full alpha at once and the listener fires immediately.
        if (savedInstanceState == null) {
            showProgress();
        } else {
            mRoot.setAlpha(1f);
            onProgressVisible();
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Removing the entry here keeps the static map from holding listeners of closed screens.
        if (mInstanceCount != -1) {
            sListeners.remove(mInstanceCount);
        }
    }

    protected void onProgressVisible() {
        if (mListener != null) {
            mListener.onProgressVisible(this);
        }
    }

    @Override
    protected boolean isPinProtected() {
        return false;
    }

    /**
     * Left empty so that the back button cannot close the screen.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    protected boolean isAuthenticationRequired() {
        return false;
    }

    protected void showProgress() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Uses the platform's medium animation duration; the listener is notified only
                // from onAnimationEnd.
                AnimationUtils.animateToVisible(mRoot, getResources().getInteger(android.R.integer.config_mediumAnimTime), new BlankAnimationListener() {
                    @Override
                    public void onAnimationEnd() {
                        onProgressVisible();
                    }
                });
            }
        });
    }

    protected void hideProgress() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                AnimationUtils.animateToGone(mRoot, getResources().getInteger(android.R.integer.config_mediumAnimTime), new BlankAnimationListener());
            }
        });
    }

    public static abstract class ProgressActivityListener {
        /**
         * Optional hook with an empty default.
         */
        public void onStart(ProgressActivity activity) {

        }

        public abstract void onProgressVisible(ProgressActivity activity);
    }
}
