/*
 * Opens the app's private preferences file, named by R.string.preferences_file, through the
 * ContextService instance, and passes ServiceMissingException from getInstance on to the caller.
 */
package uk.co.garnolia.garnolia.utils;

import android.content.Context;
import android.content.SharedPreferences;

import uk.co.garnolia.garnolia.R;
import uk.co.garnolia.garnolia.service.ContextService;

public class SharedPrefUtils {
    public static SharedPreferences getSharedPreferences() throws ContextService.ServiceMissingException {
        ContextService context = ContextService.getInstance();
        return context.getSharedPreferences(context.getString(R.string.preferences_file), Context.MODE_PRIVATE);
    }
}
