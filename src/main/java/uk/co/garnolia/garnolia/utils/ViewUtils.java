/*
 * Sets a SwipeRefreshLayout's refreshing state from any thread, touching the widget only on the
 * main thread.
 */
package uk.co.garnolia.garnolia.utils;

import android.os.Handler;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;

public class ViewUtils {

    public static void setRefreshing(final SwipeRefreshLayout swipeRefreshLayout, final boolean refreshing) {

        // Off the main thread, the call is reposted to the main looper, where it re-enters this
        // method, passes this check and applies the state; the return keeps the calling thread off
        // the view.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    setRefreshing(swipeRefreshLayout, refreshing);
                }
            });
            return;
        }

        // Only change the refreshing state when it differs from the current one
        if (swipeRefreshLayout.isRefreshing()) {
            if (!refreshing) {
                swipeRefreshLayout.setRefreshing(false);
            }
        } else {
            if (refreshing) {
                swipeRefreshLayout.setRefreshing(true);
            }
        }

    }
}
