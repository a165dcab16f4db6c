/*
 * Hosts a single fragment whose class name arrives as the Intent action. On first creation it
 * builds that class by reflection, gives it the Intent extras as arguments and adds it to the
 * container with a fade. On recreation it takes the fragment the FragmentManager restored.
 * Subclasses can swap the layout and container ids. Back presses go to the fragment first and
 * reach normal handling only when the fragment does not consume them.
 */
package uk.co.garnolia.garnolia.ui.common.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import uk.co.garnolia.garnolia.R;
import uk.co.garnolia.garnolia.ui.common.LoggingFragment;
import uk.co.garnolia.garnolia.utils.BundleUtils;
import uk.co.garnolia.garnolia.utils.Log;

public class SinglePaneActivity extends CommonActivityParent {
    LoggingFragment mContentFragment;

    protected int getLayoutId() {
        return R.layout.activity_singlepane;
    }

    protected int getContainerId() {
        return R.id.container;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(getLayoutId());

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            // A title in the extras replaces the default action bar title.
            String title = BundleUtils.getTitleFromBundle(getIntent().getExtras());
            if (title != null) {
                getSupportActionBar().setTitle(title);
            }
        }
        if (savedInstanceState == null) {
            String action = getIntent().getAction();
            if (action == null) {
                Log.e(getClass().getSimpleName(), "No action found - closing");
                // Without an action there is no fragment to show, so the activity closes.
                finish();
            } else {
                try {
                    // The action must be the fully qualified name of a LoggingFragment subclass
                    // with a public no-argument constructor. Any failure, including a class of the
                    // wrong type, is logged and leaves the container empty.
                    mContentFragment = (LoggingFragment) Class.forName(action).newInstance();
                    mContentFragment.setArguments(getIntent().getExtras());

                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    transaction.setCustomAnimations(
                            android.R.anim.fade_in,
                            android.R.anim.fade_out);
                    transaction.add(getContainerId(), mContentFragment).commit();
                } catch (Exception e) {
                    Log.e(e);
                }
            }
        } else {
            // After recreation the fragment manager has already re-added the fragment, so only the
            // reference is recovered.
            mContentFragment = (LoggingFragment) getSupportFragmentManager().findFragmentById(getContainerId());
        }
    }

    @Override
    public void onBackPressed() {
        if (mContentFragment == null || !mContentFragment.onBackPressed()) {
            // BACK-PRESS IS NOT HANDLED
            super.onBackPressed();
        }
    }
}
