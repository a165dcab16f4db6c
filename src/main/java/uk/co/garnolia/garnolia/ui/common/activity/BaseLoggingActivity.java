/*
 * Logs onCreate under the subclass's simple name, but only in debug builds.
 */
package uk.co.garnolia.garnolia.ui.common.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import uk.co.garnolia.garnolia.BuildConfig;
import uk.co.garnolia.garnolia.utils.Log;

public class BaseLoggingActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isLoggingEnabled())
            Log.i(getLoggingName(), "onCreate");
    }

    public String getLoggingName() {
        return getClass().getSimpleName();
    }

    public boolean isLoggingEnabled() {
        // Subclasses can override this to turn logging on or off regardless of build type.
        return BuildConfig.DEBUG;
    }
}
