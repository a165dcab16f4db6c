/*
 * Stores a PIN state and a PIN in the app's private preferences under keys ending in the logged-in
 * user's UUID, so each account on the device has its own pair. The last pause time is one
 * device-wide value and goes through SharedPrefUtils instead. Every per-user call first asks
 * ContextService for the user and passes NotLoggedInException on to the caller.
 */
package uk.co.garnolia.garnolia.utils;

import android.content.Context;
import android.content.SharedPreferences;

import uk.co.garnolia.garnolia.App;
import uk.co.garnolia.garnolia.R;
import uk.co.garnolia.garnolia.service.ContextService;
import uk.co.garnolia.garnolia.ui.pin.PinActivity;
import uk.co.garnolia.garnolia.utils.network.NetworkUtils;

/**
 * The PIN is kept on the device only, for each logged in user.
 */
public class PinUtils {
    private static final String PIN_STATE = "PIN_STATE_";
    private static final String PIN = "PIN_";
    private static final String LAST_ON_PAUSE = "PIN_LAST_ON_PAUSE";

    private static SharedPreferences getPreferences(Context context) {
        // A form's PIN reminder asks with its activity, which is null once the user has left it
        context = context != null ? context : App.getContext();
        return context.getSharedPreferences(context.getString(R.string.preferences_file), Context.MODE_PRIVATE);
    }

    private static String getUser() throws NetworkUtils.NotLoggedInException {
        return ContextService.getLoggedInUser().getUuid();
    }

    public static int getPinState(Context context) throws NetworkUtils.NotLoggedInException {
        // When nothing has been stored for this user, the state is PinActivity.PIN_NOT_REGISTERED.
        return getPreferences(context).getInt(PIN_STATE + getUser(), PinActivity.PIN_NOT_REGISTERED);
    }

    public static String getSavedPin(Context context) throws NetworkUtils.NotLoggedInException {
        return getPreferences(context).getString(PIN + getUser(), "");
    }

    public static void setPinState(Context context, int state, String pin) throws NetworkUtils.NotLoggedInException {
        String user = getUser();
        // State and PIN go into one edit, so they are written together; commit writes them
        // synchronously.
        getPreferences(context).edit().putInt(PIN_STATE + user, state).putString(PIN + user, pin).commit();
    }

    public static boolean isPinTurnedOn(Context context) throws NetworkUtils.NotLoggedInException {
        // True only for PIN_REGISTERED; every other state counts as off.
        return getPinState(context) == PinActivity.PIN_REGISTERED;
    }

    public static void setLastOnPause(long millis) throws ContextService.ServiceMissingException {
        SharedPrefUtils.getSharedPreferences().edit().putLong(LAST_ON_PAUSE, millis).commit();
    }

    public static long getLastOnPause() throws ContextService.ServiceMissingException {
        // Returns 0 until setLastOnPause has been called at least once.
        return SharedPrefUtils.getSharedPreferences().getLong(LAST_ON_PAUSE, 0);
    }
}
