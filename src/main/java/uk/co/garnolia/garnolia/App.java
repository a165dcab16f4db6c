package uk.co.garnolia.garnolia;

import android.app.Application;
import android.content.Context;

public class App extends Application {
    public enum TrackerName {
        APP_TRACKER
    }

    private static Context sContext;

    @Override
    public void onCreate() {
        super.onCreate();
        // getContext() returns null until this line has run, so nothing may call it before the
        // Application is created.
        sContext = this;
    }

    public static Context getContext() {
        return sContext;
    }

    /**
     * Analytics go through Flurry (see CallbackRunnable), which needs no tracker to be made.
     */
    public synchronized void getTracker(TrackerName trackerName) {
    }
}
