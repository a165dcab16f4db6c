/*
 * Keeps the device's GCM registration ID in a private SharedPreferences file, tagged with the app
 * version code it was obtained under, and drives registration. gcmRegistrationCheck reads the
 * cached ID. A usable ID posts the login interactor's completion event at once. An empty ID starts
 * a background registration when the network is up, or posts the failure event otherwise.
 * registerInBackground passes a new ID to the backend through LoginInteractor and clears the
 * cached entries if any step fails.
 */
package uk.co.garnolia.garnolia.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import de.greenrobot.event.EventBus;

import uk.co.garnolia.garnolia.BuildConfig;
import uk.co.garnolia.garnolia.R;
import uk.co.garnolia.garnolia.interactors.server.LoginInteractor;
import uk.co.garnolia.garnolia.service.ContextService;
import uk.co.garnolia.garnolia.utils.Log;
import uk.co.garnolia.garnolia.utils.ToastUtils;
import uk.co.garnolia.garnolia.utils.network.NetworkUtils;

public class GCMUtils {


    private static String SENDER_ID = "YOUR_GCM_SENDER_ID";
    private static final String PROPERTY_REG_ID = "registration_id";
    private static final String PROPERTY_APP_VERSION = "appVersion";
    private static final String GCM_PREFERENCES = "GcmPreferences";

    /**
     * Gets the current registration ID for application on GCM service, if there is one.
     *
     * @return registration ID, or empty string if there is no existing
     * registration ID.
     */
    public static String getRegistrationId(Context context) {
        final SharedPreferences prefs = getGCMPreferences(context);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.isEmpty()) {
            Log.d("GCMUtils", "GCM Registration not found.");
            return "";
        }
        // A registration stored under a different app version is treated as missing.

        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = BuildConfig.VERSION_CODE;
        if (registeredVersion != currentVersion) {
            Log.d("GCMUtils", "GCM App version changed.");
            return "";
        }
        return registrationId;
    }

    /**
     * Stores the registration ID and the app version in the application's
     * {@code SharedPreferences}.
     *
     * @param regId the registration ID
     */
    public static void storeRegistrationId(Context context, String regId) {
        final SharedPreferences prefs = getGCMPreferences(context);
        int appVersion = BuildConfig.VERSION_CODE;
        Log.d("GCMUtils", "GCM Saving regId " + regId);
        Log.d("GCMUtils", "GCM Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        // apply() writes to disk asynchronously, but later reads through the same preferences see
        // the new values at once.
        editor.apply();
    }

    /**
     * Removes both keys so that getRegistrationId reports no registration and the next check
     * registers again.
     */
    public static void clearRegistrationId(Context context) {
        final SharedPreferences prefs = getGCMPreferences(context);
        int appVersion = BuildConfig.VERSION_CODE;
        Log.d("GCMUtils", "Clearing GCM sharedPreferences" + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(PROPERTY_REG_ID);
        editor.remove(PROPERTY_APP_VERSION);
        editor.apply();
    }

    /**
     * @return Application's {@code SharedPreferences}.
     */
    private static SharedPreferences getGCMPreferences(Context context) {
        return context.getSharedPreferences(GCM_PREFERENCES, Context.MODE_PRIVATE);
    }

    public static void gcmRegistrationCheck() throws ContextService.ServiceMissingException {
        try {
            // An empty result covers both a never-stored ID and one saved under another app
            // version.
            String regid = getRegistrationId(ContextService.getInstance());
            if (regid.isEmpty()) {
                if (NetworkUtils.isNetworkAvailable(ContextService.getInstance())) {
                    registerInBackground();
                } else {
                    ToastUtils.makeText(ContextService.getInstance().getResources().
                            getString(R.string.unabledToConnectToGarnoLiaServers));
                    // The login flow gets a failure event on every path that does not register,
                    // including a missing service below.
                    EventBus.getDefault().post(new LoginInteractor.GCMRegistrationFailureEvent());
                }
            } else {
                // A cached ID is used as it is; nothing is sent to the backend on this path.
                EventBus.getDefault().post(new LoginInteractor.GCMRegistrationCompleteEvent());
                Log.d("LoginInteractor", "GCM regId saved in cache: " + regid);
            }
        } catch (ContextService.ServiceMissingException e) {
            Log.e(e);
            EventBus.getDefault().post(new LoginInteractor.GCMRegistrationFailureEvent());
        }
    }

    public static void registerInBackground() {
        // GoogleCloudMessaging.register blocks on network I/O, so it runs on a fresh thread, and
        // callers return before registration finishes.
        new Thread() {
            @Override
            public void run() {
                try {
                    GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(ContextService.getInstance());
                    String regid = gcm.register(SENDER_ID);
                    LoginInteractor.sendRegistrationIdToBackend(regid);
                } catch (Exception ex) {
                    Log.e(ex);
                    // Clearing is wrapped separately because it needs the service instance, which
                    // may itself be missing; a failure there is ignored and the toast still shows.
                    try {
                        clearRegistrationId(ContextService.getInstance());
                    } catch (Exception e) {
                        //ignore
                    }
                    ToastUtils.makeText(ex.getMessage(), Toast.LENGTH_LONG);
                }
            }
        }.start();
    }

}
