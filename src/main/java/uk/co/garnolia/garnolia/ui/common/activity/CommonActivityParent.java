package uk.co.garnolia.garnolia.ui.common.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;

import uk.co.garnolia.garnolia.R;
import uk.co.garnolia.garnolia.service.ContextService;
import uk.co.garnolia.garnolia.ui.login.LoginActivity;
import uk.co.garnolia.garnolia.utils.ToastUtils;

public class CommonActivityParent extends BaseLoggingActivity {
    /** Category and items to jump to, handed in by the splash (from a notification). */
    public static int sCategory = -1;
    public static String[] sItem;

    protected Handler mHandler = new Handler();

    public static boolean isAuthenticated() {
        return ContextService.getLoginState() == ContextService.LOGIN_STATE_LOGGEDIN;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ContextService.startServiceIfNotStarted(this);
        if (isAuthenticationRequired() && !isAuthenticated()) {
            showLoggedOutAndNavigateToLogin();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        onLayout(savedInstanceState);
    }

    /**
     * Called once the subclass has set its views in onCreate.
     */
    protected void onLayout(Bundle savedInstanceState) {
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
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
