package uk.co.garnolia.garnolia.ui.logout;

import uk.co.garnolia.garnolia.R;
import uk.co.garnolia.garnolia.interactors.server.LoginInteractor;
import uk.co.garnolia.garnolia.service.ContextService;
import uk.co.garnolia.garnolia.service.UsernamePassword;
import uk.co.garnolia.garnolia.ui.common.activity.EventAwareProgressDialog;

/**
 * Shown while {@link LoginInteractor#logout} runs; calls {@link #onLogoutComplete()} once it is done.
 */
public abstract class LogoutProgressDialog extends EventAwareProgressDialog {
    public abstract void onLogoutComplete();

    @Override
    public String getText() {
        return getString(R.string.loggingOut);
    }

    public void onEventMainThread(LoginInteractor.LogoutSuccessEvent event) {
        onLogout(event);
    }

    public void onEventMainThread(LoginInteractor.LogoutErrorEvent event) {
        onLogout(event);
    }

    private void onLogout(Object event) {
        UsernamePassword.clearSharedPreferences(getContext());
        ContextService.clearDatabase();
        onLogoutComplete();
        unregisterAndDismiss(event);
    }
}
