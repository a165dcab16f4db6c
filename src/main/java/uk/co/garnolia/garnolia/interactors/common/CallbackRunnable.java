/*
 * Base for a server request that is both the Runnable that starts it and the Retrofit callback
 * that receives its reply. run obtains a session ID when authentication is required, checks
 * connectivity, and then calls onRequestReady with a normal and a logging PMService so the
 * subclass can issue the call. success and failure route the reply to onSuccessfulResponse,
 * onEmptyResponse or fireError. fireError is the single exit for errors: a toast, the shared
 * ErrorEvent on the EventBus, and then the onError hook.
 */
package uk.co.garnolia.garnolia.interactors.common;

import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import de.greenrobot.event.EventBus;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import uk.co.garnolia.garnolia.R;
import uk.co.garnolia.garnolia.data.api.PMService;
import uk.co.garnolia.garnolia.service.ContextService;
import uk.co.garnolia.garnolia.utils.Log;
import uk.co.garnolia.garnolia.utils.ToastUtils;
import uk.co.garnolia.garnolia.utils.network.NetworkUtils;

/**
 * Boilerplate code for callbacks
 */
public abstract class CallbackRunnable<T> implements Runnable,
        Callback<T> {

    /**
     * Optional; the same instance is filled in and posted for every error this callback reports.
     */
    private ErrorEvent mErrorEvent;

    /**
     * Log tag; when it is null, request and response tracing is skipped.
     */
    private String mLoggingName;

    private String mAnalyticsName;

    public void setAnalyticsName(String analyticsName) {
        mAnalyticsName = analyticsName;
    }

    public void setLogging(String loggingName) {
        mLoggingName = loggingName;
    }

    public CallbackRunnable(ErrorEvent event) {
        mErrorEvent = event;
    }

    /**
     * Override to return false for calls made without a session; run then passes a null sid to
     * onRequestReady.
     */
    protected boolean isAuthenticationRequired() {
        return true;
    }

    public ErrorEvent getErrorEvent() {
        return mErrorEvent;
    }

    @Override
    public void run() {

        try {
            String sid = null;
            if (isAuthenticationRequired()) {

                try {
                    sid = getSid();
                } catch (NetworkUtils.NotLoggedInException e) {
                    Log.e(mLoggingName, "Not logged in");
                    // Returns here, so onRequestReady is never called without a session when one
                    // is required.
                    fireError(ContextService.getInstance().getResources().getString(R.string.youAreNotAuthenticatedLogoutAndLoginAgain));
                    return;
                }
            }

            if (NetworkUtils.isNetworkAvailable(ContextService.getInstance())) {
                onRequestReady(sid,
                        NetworkUtils.getNonUIThreadPMService(ContextService.getInstance()),
                        NetworkUtils.getLoggingNonUIThreadPMService(ContextService.getInstance()));
                // Analytics is logged only after onRequestReady returns, so a call that throws
                // ServiceMissingException there is not counted.
                onAnalyticsStart();
            } else {
                fireError(ContextService.getInstance().getResources().getString(R.string.couldntConnectToGarnoliaServer));
            }

        } catch (ContextService.ServiceMissingException e) {
            Log.e(e);
            fireError("The service has crashed and the app must be restarted");
        }


    }


    protected void onAnalyticsStart() {
        try {
            // The event name is the server URL followed by the analytics name, so the same call is
            // counted separately for each server.
            FlurryAgent.logEvent(getServerUrl() + mAnalyticsName);
            if (mLoggingName != null) {
                Log.e(mLoggingName, "Sending -->");
            }
        } catch (ContextService.ServiceMissingException e) {
            Log.e(e);
        }
    }

    public String getServerUrl() throws ContextService.ServiceMissingException {
        return NetworkUtils.getServerUrl(ContextService.getInstance());
    }

    /**
     * Returns the part of sid before its first colon, for example "u42:rest" gives "u42"; a null
     * sid gives null.
     */
    public String getUuid(String sid) {
        return sid != null ? sid.substring(0, sid.indexOf(":")) : null;
    }

    /**
     * Strips everything up to and including the first "::feed::", for example "u42:x::feed::s7"
     * gives "s7"; a sid without that marker is returned unchanged.
     */
    public String getAppSessionId(String sid) {
        return sid.replaceFirst(".*?::feed::", "");
    }

    /**
     * Called only when the network is available and, if authentication is required, a session ID
     * was found.
     */
    public abstract void onRequestReady(String sid, PMService pmService, PMService loggingService) throws
            ContextService.ServiceMissingException;

    protected String getSid() throws NetworkUtils.NotLoggedInException {
        return NetworkUtils.getSid();
    }

    public abstract void onSuccessfulResponse(T response, Response r) throws
            ContextService.ServiceMissingException;

    @Override
    public void success(T t, Response r) {
        if (mLoggingName != null) {
            Log.e(mLoggingName, "Success <--");
        }

        // Any status outside 200–299 is reported with the HTTP reason phrase. A 204 with a null
        // body goes to onEmptyResponse instead.
        if ((r.getStatus() >= 200) && (r.getStatus() < 300)) {
            if (t == null) {
                onEmptyResponse(r.getStatus());
            } else {
                if (shouldContinueToSuccess(t, r)) {
                    try {
                        onSuccessfulResponse(t, r);
                    } catch (ContextService.ServiceMissingException e) {
                        // A ServiceMissingException from the subclass becomes a generic error
                        // instead of escaping the callback.
                        fireError("An error has occurred and the app must be restarted");
                    }
                }
            }
        } else {
            fireError(r.getReason());
        }
    }

    /**
     * Override to do additional checks returning false from here will cancel the <code>onSuccessfulResponse</code>
     *
     * @param t -   object to cast to correct type
     * @param r -   Retrofit response
     * @return true if processing should continue, false if processing should stop.
     */
    protected boolean shouldContinueToSuccess(T t, Response r) {
        return true;
    }

    @Override
    public void failure(RetrofitError error) {
        // Converts the Retrofit error into a message for the user, which then follows the same
        // path as other errors.
        String errorResponse = NetworkUtils.getUserVisibleRetrofitError(error);
        if (mLoggingName != null)
            Log.e(mLoggingName, "onFailureResponse(" + errorResponse + ")");
        fireError(errorResponse);
    }

    protected boolean showToast() {
        return true;
    }

    /**
     * Final, so every error follows one order: the toast, then the posted event, then the onError
     * hook.
     */
    protected final void fireError(String errorResponse) {
        if (showToast())
            ToastUtils.makeText(errorResponse, Toast.LENGTH_LONG);
        if (mErrorEvent != null) {
            mErrorEvent.setError(errorResponse);
            EventBus.getDefault().post(mErrorEvent);
        }
        onError(errorResponse);
    }

    /**
     * @param status -   HTTP status code
     */
    protected void onEmptyResponse(int status) {
        if (mLoggingName != null) {
            Log.e(mLoggingName, "onEmptyResponse()");
        }
        // If the service is gone, the error is only logged, and no toast, event or onError
        // follows.
        try {
            fireError(ContextService.getInstance().getResources().getString(R.string.serverGaveNoResponse));
        } catch (ContextService.ServiceMissingException e) {
            Log.e(e);
        }
    }

    /**
     * Hook for subclasses, called after the toast and the event; it does nothing by default.
     */
    protected void onError(String code) {

    }
}
