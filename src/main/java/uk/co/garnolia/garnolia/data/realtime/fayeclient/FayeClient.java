/*
 * Runs a Bayeux exchange over one WebSocket. Opening the socket sends the handshake, and a
 * successful handshake reply stores the client id, starts the connect loop and sends the
 * subscription. Each reply is dispatched by channel in onBayeuxMessage, and every listener
 * callback is posted to the main thread's Handler. The listener must be set before
 * connectToServer, and disconnectFromServer must only follow it.
 */
package uk.co.garnolia.garnolia.data.realtime.fayeclient;

import android.os.Handler;
import android.os.Looper;

import java.net.URI;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.garnolia.garnolia.utils.Log;

/**
 * A Faye client: Bayeux 1.0 over a WebSocket. It handshakes, keeps a /meta/connect open, subscribes to one
 * channel and hands the data of each message published on it to its listener, on the main thread.
 * The ext sent with the handshake and the subscription carries the uuid, appSessionKey and appType.
 */
public class FayeClient {
    private static final String HANDSHAKE_CHANNEL = "/meta/handshake";
    private static final String CONNECT_CHANNEL = "/meta/connect";
    private static final String SUBSCRIBE_CHANNEL = "/meta/subscribe";
    private static final String DISCONNECT_CHANNEL = "/meta/disconnect";

    public interface FayeListener {
        void connectedToServer();

        void disconnectedFromServer();

        void subscribedToChannel(String subscription);

        void subscriptionFailedWithError(String error);

        void messageReceived(JSONObject json);
    }

    /**
     * Socket callbacks arrive off the main thread, so every listener call is posted through this
     * main-looper handler.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final URI mServerUri;
    private final String mChannel;
    private final String mUuid;
    private final String mAppSessionKey;
    private final String mAppType;

    private FayeListener mFayeListener;
    private WebSocketClient mWebSocket;
    /**
     * The ext object is kept so the same values go with both the handshake and the subscription.
     */
    private JSONObject mExt;
    /**
     * This stays null until a successful handshake. From then on send adds it to every message,
     * and disconnectFromServer checks it first.
     */
    private String mClientId;

    public FayeClient(URI serverUri, String channel, String uuid, String appSessionKey, String appType) {
        mServerUri = serverUri;
        mChannel = channel;
        mUuid = uuid;
        mAppSessionKey = appSessionKey;
        mAppType = appType;
    }

    public void setFayeListener(FayeListener fayeListener) {
        mFayeListener = fayeListener;
    }

    /**
     * JSONObject.put returns the same object, so the caller's ext itself gains the uuid,
     * appSessionKey and appType keys. Each call builds a new socket and replaces the previous
     * reference. The listener is used without a null check, so it must already be set.
     */
    public void connectToServer(JSONObject ext) throws JSONException {
        mExt = ext.put("uuid", mUuid).put("appSessionKey", mAppSessionKey).put("appType", mAppType);
        mWebSocket = new WebSocketClient(mServerUri) {
            @Override
            public void onOpen(ServerHandshake handshake) {
                // The handshake is the first message and is sent without a clientId, because none
                // is known yet.
                FayeClient.this.send(HANDSHAKE_CHANNEL, "version", "1.0", "supportedConnectionTypes", new JSONArray().put("websocket"), "ext", mExt);
            }

            // Each frame is a JSON array of messages. A parse error logs and stops at the failing
            // message, so messages before it have already been handled.
            @Override
            public void onMessage(String text) {
                try {
                    JSONArray messages = new JSONArray(text);
                    for (int i = 0; i < messages.length(); i++) {
                        onBayeuxMessage(messages.getJSONObject(i));
                    }
                } catch (JSONException e) {
                    Log.e(e);
                }
            }

            // Fires for both local and remote closes, including the close that follows a failed
            // handshake.
            @Override
            public void onClose(int code, String reason, boolean remote) {
                mHandler.post(() -> mFayeListener.disconnectedFromServer());
            }

            // Errors are only logged. Any resulting close still reaches the listener through
            // onClose.
            @Override
            public void onError(Exception e) {
                Log.e(e);
            }
        };
        mWebSocket.connect();
    }

    /**
     * Sends /meta/disconnect only after a successful handshake on a socket that is still open,
     * then closes the socket either way.
     */
    public void disconnectFromServer() {
        if (mClientId != null && mWebSocket.isOpen()) {
            send(DISCONNECT_CHANNEL);
        }
        mWebSocket.close();
    }

    private void onBayeuxMessage(final JSONObject message) throws JSONException {
        // optString and optBoolean give "" and false when a key is missing, so a message without a
        // successful flag is treated as failed.
        String channel = message.optString("channel");
        boolean successful = message.optBoolean("successful");
        if (HANDSHAKE_CHANNEL.equals(channel) && successful) {
            // The client id must be stored before the two sends below so that both carry it.
            mClientId = message.getString("clientId");
            mHandler.post(() -> mFayeListener.connectedToServer());
            send(CONNECT_CHANNEL, "connectionType", "websocket");
            send(SUBSCRIBE_CHANNEL, "subscription", mChannel, "ext", mExt);
        } else if (HANDSHAKE_CHANNEL.equals(channel)) {
            mWebSocket.close();
        } else if (CONNECT_CHANNEL.equals(channel) && successful) {
            send(CONNECT_CHANNEL, "connectionType", "websocket");
        } else if (SUBSCRIBE_CHANNEL.equals(channel) && successful) {
            mHandler.post(() -> mFayeListener.subscribedToChannel(message.optString("subscription")));
        } else if (SUBSCRIBE_CHANNEL.equals(channel)) {
            mHandler.post(() -> mFayeListener.subscriptionFailedWithError(message.optString("error")));
        } else if (mChannel.equals(channel) && message.has("data")) {
            final JSONObject data = message.getJSONObject("data");
            mHandler.post(() -> mFayeListener.messageReceived(data));
        }
    }

    /** Sends one Bayeux message on a channel, its other fields given as name, value, name, value… */
    private void send(String channel, Object... fields) {
        try {
            JSONObject message = new JSONObject().put("channel", channel);
            if (mClientId != null) {
                message.put("clientId", mClientId);
            }
            for (int i = 0; i < fields.length; i += 2) {
                message.put((String) fields[i], fields[i + 1]);
            }
            // Bayeux messages always go out wrapped in a one-element JSON array.
            mWebSocket.send(new JSONArray().put(message).toString());
        } catch (Exception e) {
            Log.e(e);
        }
    }
}
