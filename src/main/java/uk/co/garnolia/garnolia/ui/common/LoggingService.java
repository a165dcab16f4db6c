/*
 * Logs the creation and destruction of each concrete service under its class's simple name.
 */
package uk.co.garnolia.garnolia.ui.common;

import android.app.Service;

import uk.co.garnolia.garnolia.utils.Log;

public abstract class LoggingService extends Service {
    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(getClass().getSimpleName(), "onCreate");
    }

    @Override
    public void onDestroy() {
        Log.i(getClass().getSimpleName(), "onDestroy");
        super.onDestroy();
    }
}
