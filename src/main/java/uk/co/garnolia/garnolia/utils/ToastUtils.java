package uk.co.garnolia.garnolia.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.StringRes;
import android.widget.Toast;

import uk.co.garnolia.garnolia.App;
import uk.co.garnolia.garnolia.service.ContextService;

/**
 * Static toast helper. Every toast is shown from the main looper, and each new toast cancels the
 * one before it, so at most one of these toasts is on screen.
 */
public class ToastUtils {

    private static Context mContext;
    private static Handler mHandler;
    private static Toast sToast;

    /**
     * Lazy and repeatable: each field is filled only while null. If ContextService throws, the
     * application context from App is used instead. This throws only if no context could be
     * obtained.
     */
    public static void init() throws ContextService.ServiceMissingException {
        if (mHandler == null) {
            mHandler = new Handler(Looper.getMainLooper());
        }
        if (mContext == null) {
            try {
                mContext = ContextService.getInstance();
            } catch (ContextService.ServiceMissingException e) {
                mContext = App.getContext();
            }
        }
        if (mHandler == null || mContext == null) {
            throw new ContextService.ServiceMissingException("Context missing in ToastUtils");
        }

    }

    /**
     * Creates a toast with the following string ID and a long display time
     * @param messageId the ID of the String from strings.xml to display in the toast
     */
    public static void makeText(@StringRes int messageId) {
        try {
            // init must run first, because mContext is still null until it has succeeded once.
            init();
            makeText(mContext.getResources().getString(messageId), Toast.LENGTH_LONG);
        } catch (ContextService.ServiceMissingException e) {
            Log.e(e);
        }
    }

    /**
     * Creates a toast with the following string ID and the given display time
     * @param messageId the ID of the String from strings.xml to display in the toast
     * @param toastlength the desired length of the toast
     */
    public static void makeText(@StringRes int messageId, int toastlength) {
        try {
            init();
            makeText(mContext.getResources().getString(messageId), toastlength);
        } catch (ContextService.ServiceMissingException e) {
            Log.e(e);
        }
    }

    /**
     * Creates a toast with the following string and a long display time
     * @param message the string to display in the toast
     */
    public static void makeText(String message) {
        makeText(message, Toast.LENGTH_LONG);
    }

    /**
     * Creates a toast with the following string and the given display time
     * @param message the string to display in the toast
     * @param toastlength the desired length of the toast
     */
    public static void makeText(final String message, final int toastlength) {
        try {
            init();
        } catch (ContextService.ServiceMissingException e) {
            // Without a context nothing is shown, and unlike the resource overloads this one
            // returns without logging.
            return;
        }

        if (message == null) {
            Log.e("ToastUtils", "Message was blank");
            return;
        }

        // Posting to the main looper lets any thread call this. Creating and cancelling the toast
        // both happen on the main thread.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Cancelling first means rapid calls replace the visible toast instead of queueing
                // behind it.
                if (sToast != null) {
                    sToast.cancel();
                }
                sToast = Toast.makeText(mContext, message, toastlength);
                sToast.show();
            }
        });
    }
}
