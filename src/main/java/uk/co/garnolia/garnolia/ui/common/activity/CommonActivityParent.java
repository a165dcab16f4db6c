/*
 * A base activity that starts the shared context service, sends a user who is not logged in back
 * to login, and asks for the PIN again when the app returns after more than five minutes. onPause
 * stores the time and onResume compares against it. Both steps are gated by isPinProtected, which
 * subclasses, like isAuthenticationRequired, can override to opt out. It also builds the intent
 * that opens one category item in a SinglePaneActivity.
 */
package uk.co.garnolia.garnolia.ui.common.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;

import java.util.Date;

import uk.co.garnolia.garnolia.R;
import uk.co.garnolia.garnolia.service.ContextService;
import uk.co.garnolia.garnolia.ui.categories.fragments.AbsenceFragment;
import uk.co.garnolia.garnolia.ui.categories.fragments.EmailFragment;
import uk.co.garnolia.garnolia.ui.categories.fragments.EventFragment;
import uk.co.garnolia.garnolia.ui.categories.fragments.SmsFragment;
import uk.co.garnolia.garnolia.ui.form.FormFragment;
import uk.co.garnolia.garnolia.ui.pem.list.PemSessionsFragment;
import uk.co.garnolia.garnolia.ui.login.LoginActivity;
import uk.co.garnolia.garnolia.ui.pin.PinActivity;
import uk.co.garnolia.garnolia.utils.BundleUtils;
import uk.co.garnolia.garnolia.utils.CategoryUtils;
import uk.co.garnolia.garnolia.utils.Log;
import uk.co.garnolia.garnolia.utils.PinUtils;
import uk.co.garnolia.garnolia.utils.ToastUtils;
import uk.co.garnolia.garnolia.utils.network.NetworkUtils;

public class CommonActivityParent extends BaseLoggingActivity {
    /** Category and items to jump to, handed in by the splash (from a notification). */
    public static int sCategory = -1;
    public static String[] sItem;

    /** How long the app may be left before a PIN protected screen asks for the PIN again. */
    private static final long PIN_TIMEOUT = 5 * 60 * 1000;

    /**
     * Handler() binds to the looper of the thread that constructs the activity, which is the main
     * thread.
     */
    protected Handler mHandler = new Handler();

    public static boolean isAuthenticated() {
        return ContextService.getLoginState() == ContextService.LOGIN_STATE_LOGGEDIN;
    }

    /**
     * The screen that shows one item of a category: its fragment in a SinglePaneActivity.
     */
    public static Intent getCategoryActivityIntent(Context context, int category, String id) {
        // The array is indexed by category - 1, so its order must follow the category numbers: 1
        // opens EmailFragment, 5 opens PemSessionsFragment and 6 opens AbsenceFragment. A value
        // outside 1 to 6 throws ArrayIndexOutOfBoundsException.
        Class[] fragments = {EmailFragment.class, SmsFragment.class, FormFragment.class, EventFragment.class, PemSessionsFragment.class, AbsenceFragment.class};
        Bundle bundle = new Bundle();
        BundleUtils.addJumpCategoryToBundle(bundle, category);
        BundleUtils.addJumpItemsToBundle(bundle, new String[]{id});
        BundleUtils.addTitleToBundle(bundle, CategoryUtils.getCategoryName(context, category));
        // The fragment's canonical class name is carried as the intent's action, next to the
        // bundle of category, item id and title.
        return new Intent(context, SinglePaneActivity.class).setAction(fragments[category - 1].getCanonicalName()).putExtras(bundle);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The service is started before the login check because isAuthenticated reads the login
        // state from ContextService.
        ContextService.startServiceIfNotStarted(this);
        if (isAuthenticationRequired() && !isAuthenticated()) {
            showLoggedOutAndNavigateToLogin();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // onPostCreate runs after the subclass's onCreate has set its content, so onLayout can
        // find the views.
        onLayout(savedInstanceState);
    }

    /**
     * Called once the subclass has set its views in onCreate.
     */
    protected void onLayout(Bundle savedInstanceState) {
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // The PIN is asked only for a logged-in user who has a PIN turned on. Example: pausing
            // at time t and resuming at t + 301000 ms exceeds 300000 ms and opens the PIN screen,
            // while resuming at t + 299000 ms does not.
            if (isPinProtected() && isAuthenticated() && PinUtils.isPinTurnedOn(this)
                    && new Date().getTime() - PinUtils.getLastOnPause() > PIN_TIMEOUT) {
                PinActivity.navigateToPin(this, null, false);
            }
        } catch (NetworkUtils.NotLoggedInException | ContextService.ServiceMissingException e) {
            Log.e(e);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            if (isPinProtected()) {
                // Every pause of a protected screen restarts the clock, so moving between screens
                // never counts as time away.
                PinUtils.setLastOnPause(new Date().getTime());
            }
        } catch (ContextService.ServiceMissingException e) {
            Log.e(e);
        }
    }

    protected boolean isPinProtected() {
        return true;
    }

    protected boolean isAuthenticationRequired() {
        return true;
    }

    protected void showLoggedOutAndNavigateToLogin() {
        ToastUtils.makeText(R.string.youAreNoLongerLoggedInPleaseLoginAgainToAccessThisPage);
        Intent intent = new Intent(this, LoginActivity.class);
        // NEW_TASK with CLEAR_TASK empties the back stack, so Back from login cannot return to
        // this screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The toolbar's Up button is handled exactly like Back.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
