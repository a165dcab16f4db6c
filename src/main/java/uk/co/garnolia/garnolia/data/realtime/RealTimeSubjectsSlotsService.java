/*
 * Android service that opens one Faye real-time connection for a session and relays its lifecycle
 * and messages. onStartCommand reads credentials and ids from the intent extras, builds the
 * channel name from a string resource plus the pem id and session id, and connects. The
 * FayeListener callbacks turn connect, disconnect and subscription failure into
 * PemRealTimeConnectedEvent or PemRealTimeDisconnectedEvent on the default EventBus. Each incoming
 * message goes to PemInteractor together with the stored content and session ids, and onDestroy
 * disconnects the client.
 */
package uk.co.garnolia.garnolia.data.realtime;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import de.greenrobot.event.EventBus;

import java.net.URI;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.garnolia.garnolia.R;
import uk.co.garnolia.garnolia.data.realtime.events.PemRealTimeConnectedEvent;
import uk.co.garnolia.garnolia.data.realtime.events.PemRealTimeDisconnectedEvent;
import uk.co.garnolia.garnolia.data.realtime.fayeclient.FayeClient;
import uk.co.garnolia.garnolia.interactors.server.PemInteractor;
import uk.co.garnolia.garnolia.utils.Log;
import uk.co.garnolia.garnolia.utils.network.NetworkUtils;

public class RealTimeSubjectsSlotsService extends Service implements FayeClient.FayeListener {
    public final String TAG = this.getClass().getSimpleName();
    
    /**
     * Null until a start command finds the network available, and reset to null in onDestroy.
     */
    FayeClient mClient;
    /**
     * Kept from the last start intent so that messageReceived can tag each update with these ids.
     */
    private String mContentId;
    private String mSessionId;

    @Override
    public IBinder onBind(Intent intent) {
        // Cannot be bound; clients use startService only.
        return null;
    }

    @Override
    public void onDestroy() {
        // Guards the offline case, in which no client was created.
        if(mClient != null) {
            mClient.disconnectFromServer();
            mClient = null;
        }

        super.onDestroy();
	    EventBus.getDefault().unregister(this);
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "REALTIME: Starting Web Socket from Intent: " + intent);
        
        String uuid = intent.getStringExtra("uuid");
        String appSessionKey = intent.getStringExtra("appSessionKey");
        String appType = intent.getStringExtra("appType");
        String pemId = intent.getStringExtra("pemId");
        mSessionId = intent.getStringExtra("sessionId");
        mContentId = intent.getStringExtra("contentId");

        try {
            if (NetworkUtils.isNetworkAvailable(this)) {
                URI uri = URI.create(NetworkUtils.getServerFayeUrl(this));
                // For a pem id of 12 and a session id of 34, this gives the resource string
                // followed by "12/34".
                String channelName = getString(R.string.real_time_channel_body) + pemId + "/" + mSessionId;

                JSONObject json = new JSONObject();
                json.put("authToken", uuid);

                mClient = new FayeClient(uri, channelName, uuid, appSessionKey, appType);
                mClient.setFayeListener(this);
                mClient.connectToServer(json);
            }
            else {
                // Without a network the disconnect event is posted at once, so listeners waiting
                // on this connection attempt are released.
                EventBus.getDefault().post(new PemRealTimeDisconnectedEvent());
            }
        } catch (JSONException e) {
            Log.e(e);
        }
        
        // If the process is killed, Android restarts the service and redelivers this intent, so
        // the extras are available again.
        return Service.START_REDELIVER_INTENT;
    }

    @Override
    public void connectedToServer() {
        Log.i(TAG, "REALTIME: Connected to Server");
	    EventBus.getDefault().post(new PemRealTimeConnectedEvent());
    }

    @Override
    public void disconnectedFromServer() {
        Log.i(TAG, "REALTIME: Disonnected to Server");
	    EventBus.getDefault().post(new PemRealTimeDisconnectedEvent());
    }

    @Override
    public void subscribedToChannel(String subscription) {
        Log.i(TAG, String.format("REALTIME: Subscribed to channel %s on Faye", subscription));
    }

    @Override
    public void subscriptionFailedWithError(String error) {
        Log.i(TAG, String.format("REALTIME: Subscription failed with error: %s", error));
	    EventBus.getDefault().post(new PemRealTimeDisconnectedEvent());
    }

    @Override
    public void messageReceived(JSONObject json) {
        Log.i(TAG, String.format("REALTIME: Received message %s", json.toString()));
        try {
            // Exceptions are caught and logged so that one bad message does not escape the
            // listener callback.
            PemInteractor.processRealTimeUpdate(mContentId, mSessionId, json);
        } catch (Exception e) { Log.e(e); }
    }
}
