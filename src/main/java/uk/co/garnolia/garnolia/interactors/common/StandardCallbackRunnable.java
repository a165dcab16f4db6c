/*
 * Screens a parsed standard API response before the success path runs. The checks run in a fixed
 * order, and the first one that fails is reported through fireError. Only a response that passes
 * every check makes the method return true.
 */
package uk.co.garnolia.garnolia.interactors.common;

import retrofit.client.Response;

import uk.co.garnolia.garnolia.R;
import uk.co.garnolia.garnolia.data.api.bodys.response.AbstractResponseStandardApi;
import uk.co.garnolia.garnolia.service.ContextService;
import uk.co.garnolia.garnolia.utils.Log;

public abstract class StandardCallbackRunnable<T extends AbstractResponseStandardApi> extends CallbackRunnable<T> {
    public StandardCallbackRunnable(ErrorEvent event) {
        super(event);
    }

    @Override
    protected boolean shouldContinueToSuccess(T o, Response response) {
        // Order matters: a server error message wins over the maintenance flag, which wins over
        // the authentication check, and the authentication check applies only when
        // isAuthenticationRequired returns true.
        try {
            if (o.getErr() != null) {
                fireError(o.getErr());
            } else if (o.isMaintenance()) {
                fireError(
                        ContextService.getInstance().getResources().getString(R.string.ourServersAreCurrentlyUndoingMaintenancePleaseTryAgainLater)
                );
            } else if (isAuthenticationRequired() && !o.isAuthenticated()) {
                fireError(
                        ContextService.getInstance().getResources().getString(R.string.youAreNotAuthenticatedLogoutAndLoginAgain)
                );
            } else {
                return true;
            }
        } catch (ContextService.ServiceMissingException e) {
            // Reaching here means the resources lookup failed, so a literal message is used
            // instead of a string resource, and control falls through to return false.
            Log.e(e);
            fireError("An error has occurred and the app must be restarted");
        }
        return false;
    }
}
