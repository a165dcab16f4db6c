/*
 * Counts app opens in the app's private preferences and, once ten opens are recorded, offers a
 * dialog asking the user to rate the app, unless they have already rated or declined. Whether or
 * not the dialog appears, openRateMeDialogIfEligible ends by posting RateMeFinishedEvent. It posts
 * at once when the user is not eligible, and otherwise when the dialog closes, so a caller can
 * wait for that event before going on.
 */
package uk.co.garnolia.garnolia.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v7.app.AlertDialog;

import de.greenrobot.event.EventBus;

import uk.co.garnolia.garnolia.R;

public class RateMeUtils {
    private static final String OPEN_COUNT = "RATE_ME_OPEN_COUNT";
    private static final String DONT_SHOW = "RATE_ME_DONT_SHOW";
    private static final int OPENS_BEFORE_ASKING = 10;

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(context.getString(R.string.preferences_file), Context.MODE_PRIVATE);
    }

    public static void incrementOpenCount(Context context) {
        SharedPreferences preferences = getPreferences(context);
        // Reads then writes with a default of 0, so the first call stores 1.
        preferences.edit().putInt(OPEN_COUNT, preferences.getInt(OPEN_COUNT, 0) + 1).commit();
    }

    public static void openRateMeDialogIfEligible(final Activity activity) {
        final SharedPreferences preferences = getPreferences(activity);
        // For example, after 9 opens 9 < 10 keeps the dialog hidden; from the tenth open on it is
        // shown.
        if (preferences.getBoolean(DONT_SHOW, false) || preferences.getInt(OPEN_COUNT, 0) < OPENS_BEFORE_ASKING) {
            EventBus.getDefault().post(new RateMeFinishedEvent());
            return;
        }
        // The dialog is built on the UI thread, so this method may be called from any thread. The
        // preference reads above run on the caller's thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(activity)
                        .setTitle(R.string.rateMeTitle)
                        .setMessage(R.string.rateMeMessage)
                        .setPositiveButton(R.string.rateMeNow, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Marked as done before leaving for the store, so the dialog does
                                // not come back even if no store app can be opened.
                                preferences.edit().putBoolean(DONT_SHOW, true).commit();
                                try {
                                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())));
                                } catch (ActivityNotFoundException e) {
                                    Log.e(e); // no app store on the device
                                }
                            }
                        })
                        .setNeutralButton(R.string.rateMeLater, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Restarts the count, so the dialog is offered again after another
                                // ten opens.
                                preferences.edit().putInt(OPEN_COUNT, 0).commit();
                            }
                        })
                        .setNegativeButton(R.string.rateMeNever, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                preferences.edit().putBoolean(DONT_SHOW, true).commit();
                            }
                        })
                        .setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                // Fires however the dialog closes, whether by any of the three
                                // buttons or a back press, so the event follows each dialog that
                                // is shown.
                                EventBus.getDefault().post(new RateMeFinishedEvent());
                            }
                        })
                        .show();
            }
        });
    }

    public static class RateMeFinishedEvent {
    }
}
