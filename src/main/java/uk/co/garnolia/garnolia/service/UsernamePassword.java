/*
 * Stores the logged-in username in the app's private preferences file. At a later start, it blocks
 * until the stored account has been restored from the database.
 */
package uk.co.garnolia.garnolia.service;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.concurrent.CountDownLatch;

import uk.co.garnolia.garnolia.R;
import uk.co.garnolia.garnolia.data.orm.models.UserAccount;
import uk.co.garnolia.garnolia.utils.Log;

/**
 * Keeps the logged in user's username (never the password), so that a later start restores the session of the stored account.
 */
public class UsernamePassword {
    private static final String USERNAME = "USERNAME";
    private static final String PASSWORD = "PASSWORD";

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(context.getString(R.string.preferences_file), Context.MODE_PRIVATE);
    }

    public static void saveToSharedPreferences(Context context, String username, String password) {
        // commit() writes synchronously before returning. Removing PASSWORD also clears any
        // password value left from an earlier save.
        getPreferences(context).edit().putString(USERNAME, username).remove(PASSWORD).commit();
    }

    public static void clearSharedPreferences(Context context) {
        getPreferences(context).edit().remove(USERNAME).remove(PASSWORD).commit();
    }

    public static void loadFromSharedPreferences(Context context) throws ContextService.ServiceMissingException {
        // Without a stored username, the database is never touched and the logged-in user stays
        // unset.
        if (getPreferences(context).getString(USERNAME, null) == null) {
            return;
        }
        // The latch makes the caller wait until the database thread has finished. countDown sits
        // outside the try, so a failed lookup still releases the wait. This must not be called
        // from the database handler's own thread, or await never returns.
        final CountDownLatch loaded = new CountDownLatch(1);
        ContextService.getsDatabaseQueryHandler().post(new Runnable() {
            @Override
            public void run() {
                try {
                    UserAccount account = UserAccount.queryForUser();
                    if (account != null) {
                        ContextService.setLoggedInUser(account);
                    }
                } catch (Exception e) {
                    Log.e(e);
                }
                loaded.countDown();
            }
        });
        try {
            loaded.await();
        } catch (InterruptedException e) {
            // If interrupted, the method returns without waiting further, and the user may not be
            // set yet.
            Log.e(e);
        }
    }
}
