/*
 * Relays a notification tap to the app once its background service is running and a user account
 * can be found. onReceive checks for the running ContextService. If the service is missing, it
 * subscribes a one-off EventBus listener for the service-started event and then starts the
 * service, so the relay still runs after startup. The relay runs on the service's database query
 * handler. It resolves a user and re-sends the original extras as an ordered broadcast addressed
 * to GenericReceiver inside this package.
 */
package uk.co.garnolia.garnolia.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import de.greenrobot.event.EventBus;

import uk.co.garnolia.garnolia.R;
import uk.co.garnolia.garnolia.data.orm.models.UserAccount;
import uk.co.garnolia.garnolia.service.ContextService;
import uk.co.garnolia.garnolia.utils.BundleUtils;
import uk.co.garnolia.garnolia.utils.Log;
import uk.co.garnolia.garnolia.utils.ToastUtils;

public class ForwardingReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {

        // The category is read only for the log line; the relay later copies the full extras
        // rather than this value.
        final int category = BundleUtils.getJumpCategoryFromBundle(intent.getExtras());
        Log.i(ForwardingReceiver.this.getClass().getSimpleName(), "onReceive(" + category + ")");

        try {
            // Called only to test whether the service is running; the exception path below starts
            // it.
            ContextService.getInstance();
            onServiceStarted(context, intent);

        } catch (ContextService.ServiceMissingException e) {
            e.printStackTrace();

            // The anonymous subscriber keeps this call's context and intent and unregisters itself
            // after its first event, so each missed start forwards exactly one intent.
            EventBus.getDefault().register(new Object() {

                @SuppressWarnings("unused")
                public void onEvent(ContextService.ServerStartedEvent event) {
                    onServiceStarted(context, intent);

                    EventBus.getDefault().removeStickyEvent(this);
                    EventBus.getDefault().unregister(this);
                }
            });
            // The listener is registered before the service is started so it is in place before
            // the service can announce that it has started.
            context.startService(new Intent(context, ContextService.class));
        }
    }

    private void onServiceStarted(final Context context, final Intent intent) {

        ContextService.getsDatabaseQueryHandler().post(new Runnable() {

            @Override
            public void run() {
                try {

                    // Prefers the in-memory logged-in user and falls back to the stored account;
                    // with neither, the tap is dropped after a toast.
                    UserAccount user = ContextService.getLoginState() == ContextService.LOGIN_STATE_LOGGEDIN ? ContextService.getLoggedInUser() : null;
                    if (user == null)
                        user = UserAccount.queryForUser();

                    if (user == null) {
                        ToastUtils.makeText(R.string.youAreNotAuthenticatedLogoutAndLoginAgain, Toast.LENGTH_LONG);
                        return;
                    }
                } catch (Exception e) {
                    Log.e(e);
                    return;
                }
                Intent newIntent = new Intent();
                newIntent.putExtras(intent.getExtras());
                newIntent.setAction(GenericReceiver.class.getCanonicalName());
                newIntent.setPackage(context.getPackageName());
                // Sent as an ordered broadcast so that an earlier receiver can set
                // RESULT_CANCELED, which makes GenericReceiver skip launching the app.
                context.sendOrderedBroadcast(newIntent, null);
            }
        });
    }

}
