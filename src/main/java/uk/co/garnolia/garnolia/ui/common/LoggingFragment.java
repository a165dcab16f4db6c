/*
 * A base fragment providing a main-thread handler, a logging name taken from the class, a
 * back-press hook that handles nothing by default, and access to the host's action bar.
 */
package uk.co.garnolia.garnolia.ui.common;

import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;

public class LoggingFragment extends Fragment {
    protected Handler mHandler = new Handler(Looper.getMainLooper());

    public String getLoggingName() {
        return getClass().getSimpleName();
    }

    /**
     * @return true if the fragment handled the back press
     */
    public boolean onBackPressed() {
        return false;
    }

    public ActionBar getSupportActionBar() {
        // The cast requires the host to be an AppCompatActivity; any other host throws
        // ClassCastException.
        return ((AppCompatActivity) getActivity()).getSupportActionBar();
    }
}
