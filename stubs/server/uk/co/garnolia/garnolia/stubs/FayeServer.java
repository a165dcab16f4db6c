package uk.co.garnolia.garnolia.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import static uk.co.garnolia.garnolia.stubs.SchoolServer.obj;
import static uk.co.garnolia.garnolia.stubs.SchoolServer.str;

/**
 * Stands in for the school's Faye server (the realtime parents' evening link, NetworkUtils.getServerFayeUrl):
 * Bayeux 1.0 over WebSocket (Java-WebSocket's server) on 127.0.0.1. It answers handshake, connect (held for 25 s,
 * as Faye does), subscribe (only to /pem/… channels, for a live session: ext.authToken the uuid, ext.appSessionKey
 * its key), unsubscribe and disconnect, and publishes the slot changes of {@link PemCommands} to the subscribers
 * of their session's channel.
 */
final class FayeServer extends WebSocketServer {

    private final SchoolState state;
    /** connection → its subscribed channels */
    private final Map<WebSocket, Set<String>> subscriptions = new ConcurrentHashMap<>();
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "faye-server-timer");
        thread.setDaemon(true);
        return thread;
    });
    private final CountDownLatch started = new CountDownLatch(1);
    private final AtomicInteger messageId = new AtomicInteger();

    FayeServer(SchoolState state) {
        super(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        this.state = state;
        setDaemon(true);
        setReuseAddr(true);
    }

    /** Starts listening; returns the URL the app connects to. */
    String listen() {
        start();
        try {
            started.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return "ws://127.0.0.1:" + getPort() + "/faye";
    }

    /** Sends data to every subscriber of the channel. */
    void publish(String channel, JsonObject data) {
        JsonObject message = new JsonObject();
        message.addProperty("channel", channel);
        message.add("data", data);
        message.addProperty("id", String.valueOf(messageId.incrementAndGet()));
        JsonArray messages = new JsonArray();
        messages.add(message);
        for (Map.Entry<WebSocket, Set<String>> subscriber : subscriptions.entrySet()) {
            if (subscriber.getValue().contains(channel) && subscriber.getKey().isOpen()) {
                subscriber.getKey().send(messages.toString());
            }
        }
    }

    @Override
    public void onMessage(WebSocket socket, String text) {
        JsonArray replies = new JsonArray();
        for (JsonElement element : new JsonParser().parse(text).getAsJsonArray()) {
            JsonObject message = element.getAsJsonObject();
            String channel = str(message, "channel");
            final JsonArray reply = new JsonArray();
            JsonObject answer = new JsonObject();
            reply.add(answer);
            answer.addProperty("channel", channel);
            answer.addProperty("successful", true);
            answer.addProperty("clientId", str(message, "clientId"));
            if (message.has("id")) {
                answer.add("id", message.get("id"));
            }
            String subscription = str(message, "subscription");
            // The clientId is never checked against those given at handshake, unlike Faye, which
            // answers an unknown client with a 401 error.
            if ("/meta/handshake".equals(channel)) {
                answer.addProperty("clientId", UUID.randomUUID().toString());
                answer.addProperty("version", "1.0");
                answer.add("supportedConnectionTypes", new JsonParser().parse("[\"websocket\"]"));
            } else if ("/meta/connect".equals(channel)) {
                timer.schedule(() -> {
                    if (socket.isOpen()) {
                        socket.send(reply.toString());
                    }
                }, 25, TimeUnit.SECONDS);
                continue;
            } else if ("/meta/subscribe".equals(channel) && subscription.startsWith("/pem/") && isLive(obj(message, "ext"))) {
                answer.addProperty("subscription", subscription);
                subscriptions.computeIfAbsent(socket, key -> ConcurrentHashMap.newKeySet()).add(subscription);
            } else if ("/meta/unsubscribe".equals(channel)) {
                answer.addProperty("subscription", subscription);
                subscriptions.getOrDefault(socket, ConcurrentHashMap.newKeySet()).remove(subscription);
            } else if (!"/meta/disconnect".equals(channel)) {
                answer.addProperty("subscription", subscription);
                answer.addProperty("successful", false);
                answer.addProperty("error", "403:" + channel + ":Forbidden");
            }
            replies.add(answer);
        }
        socket.send(replies.toString());
    }

    private boolean isLive(JsonObject ext) {
        synchronized (state) {
            SchoolState.Account account = state.accountBySession(str(ext, "appSessionKey"));
            return account != null && account.uuid.equals(str(ext, "authToken"));
        }
    }

    @Override
    public void onOpen(WebSocket socket, ClientHandshake handshake) {
    }

    @Override
    public void onClose(WebSocket socket, int code, String reason, boolean remote) {
        subscriptions.remove(socket);
    }

    @Override
    public void onError(WebSocket socket, Exception e) {
        e.printStackTrace();
    }

    @Override
    public void onStart() {
        started.countDown();
    }
}
