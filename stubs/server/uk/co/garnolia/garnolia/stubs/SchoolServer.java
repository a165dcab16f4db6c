package uk.co.garnolia.garnolia.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for the school's server that the app reaches through PMService: the PMX command API
 * (a POST of {head, body}, routed by head.command, answered with {err, authenticated, maintenance, data})
 * and the pluspay REST API (the sid "uuid::feed::appSessionKey" in the query or the body, errors as
 * {"error":{"message":…}}). Plain JDK HTTP server on 127.0.0.1, real state in memory ({@link SchoolState})
 * seeded from stubs/server/seed.json (relative to the project root, Maven's working directory; the system
 * property garnolia.seed overrides the path).
 *
 * Start it from a test with {@link #start()}: it runs once per JVM (NetworkUtils caches its services)
 * and sets the system properties garnolia.server and garnolia.faye that NetworkUtils.getServerUrl and
 * getServerFayeUrl read (the Faye server is {@link FayeServer}).
 *
 * Endpoints live in modules that register commands and routes on the server in {@link #start()}:
 * see {@link AccountCommands}, {@link FeedCommands}, {@link EventCommands}, {@link AbsenceCommands}, {@link PemCommands}.
 */
public final class SchoolServer {

    /** Who may call a command or route. */
    public enum Access {
        /** anyone */
        GUEST,
        /** a known uuid (head.uuid) */
        UUID,
        /** a live session: head.appSessionKey with its head.uuid, or the sid of a REST call */
        SESSION
    }

    /** Answers one command: returns the reply's fields (data, …), or null for an empty 204 reply. */
    public interface CommandHandler {
        JsonObject handle(Call call) throws Failure;
    }

    /** Answers one REST call: returns the reply's JSON, or null for an empty 204 reply. */
    public interface RestHandler {
        JsonElement handle(Call call) throws Failure;
    }

    /**
     * A refused request: "err" in a command reply; for REST an HTTP error (422 unless given) with {"error":{…}},
     * whose message the app shows.
     */
    public static class Failure extends Exception {
        public final int status;

        public Failure(String message) {
            this(422, message);
        }

        public Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** One request as the handlers see it. */
    public static final class Call {
        public final String method;
        public final String path;
        public final Map<String, String> query;
        /** the groups of the route's pattern */
        public final List<String> pathParams = new ArrayList<>();
        /** the request body parsed as JSON (the whole envelope for commands); empty if there was none */
        public final JsonObject json;
        /** command API: head and body of the envelope */
        public final JsonObject head;
        public final JsonObject body;
        /** the caller, once its access is checked (null for GUEST calls) */
        public SchoolState.Account account;
        public String sessionKey;

        Call(String method, String path, Map<String, String> query, JsonObject json) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.json = json;
            this.head = obj(json, "head");
            this.body = obj(json, "body");
        }

        /** a string field of the command body, "" when absent */
        public String bodyString(String name) {
            return str(body, name);
        }

        /** a string field of the REST body, or else of the query */
        public String param(String name) {
            String value = str(json, name);
            return value.isEmpty() && query.containsKey(name) ? query.get(name) : value;
        }
    }

    private static final String DEFAULT_SEED = "stubs/server/seed.json";
    private static SchoolServer sInstance;

    private final SchoolState state;
    private final Map<String, Command> commands = new HashMap<>();
    private final List<Route> routes = new ArrayList<>();
    private final Map<String, HttpHandler> contexts = new LinkedHashMap<>();
    private final Gson gson = new Gson();
    private HttpServer httpServer;
    private String baseUrl;
    /** requests being answered, and when the last one started or ended */
    private final AtomicInteger answering = new AtomicInteger();
    private volatile long lastAnswered;

    private SchoolServer(SchoolState state) {
        this.state = state;
    }

    /**
     * Starts the server once per JVM and points the app at it.
     *
     * @return the base URL, e.g. http://127.0.0.1:40123
     */
    public static synchronized String start() {
        if (sInstance == null) {
            SchoolServer server = new SchoolServer(SchoolState.load(System.getProperty("garnolia.seed", DEFAULT_SEED)));
            AccountCommands.register(server);
            PaymentsCommands.register(server);
            CheckoutCommands.register(server);
            CardGateway.register(server);
            PayPal.register(server);
            FeedCommands.register(server);
            EventCommands.register(server);
            AbsenceCommands.register(server);
            FayeServer faye = new FayeServer(server.getState());
            PemCommands.register(server, faye);
            server.listen();
            sInstance = server;
            System.setProperty("garnolia.server", server.baseUrl);
            System.setProperty("garnolia.faye", faye.listen());
        }
        return sInstance.baseUrl;
    }

    /** the running server (start() first) */
    public static SchoolServer get() {
        return sInstance;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    /** whether a request is being answered, or one started or ended after the time given (System.currentTimeMillis) */
    public boolean isBusySince(long time) {
        return answering.get() > 0 || lastAnswered > time;
    }

    /** the server's state: tests may read it, or change it while holding its lock */
    public SchoolState getState() {
        return state;
    }

    /** Puts the state back to the seed, keeping the same state object (a test's own call). */
    public void reset() {
        SchoolState seed = SchoolState.load(System.getProperty("garnolia.seed", DEFAULT_SEED));
        synchronized (state) {
            try {
                for (java.lang.reflect.Field field : SchoolState.class.getDeclaredFields()) {
                    if (!java.lang.reflect.Modifier.isStatic(field.getModifiers())) {
                        field.setAccessible(true);
                        field.set(state, field.get(seed));
                    }
                }
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
            EventCommands.dateEvents(state);
            CardGateway.setPaying(false);
            PayPal.setApproving(false);
        }
    }

    /** Registers a command of the command API, e.g. "GuestLogin". */
    public void command(String name, Access access, CommandHandler handler) {
        commands.put(name, new Command(access, handler));
    }

    /** Registers a REST route; pathPattern is a regex of the whole path whose groups become Call.pathParams. */
    public void route(String method, String pathPattern, Access access, RestHandler handler) {
        routes.add(new Route(method, Pattern.compile(pathPattern), access, handler));
    }

    /** Registers a plain handler for the paths under pathPrefix (files, not JSON); it must lock the state itself. */
    public void context(String pathPrefix, HttpHandler handler) {
        contexts.put(pathPrefix, handler);
    }

    private void listen() {
        try {
            httpServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot start the stand-in server", e);
        }
        ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "school-server");
            thread.setDaemon(true);
            return thread;
        });
        httpServer.setExecutor(executor);
        httpServer.createContext("/", this::handle);
        for (Map.Entry<String, HttpHandler> context : contexts.entrySet()) {
            httpServer.createContext(context.getKey(), context.getValue());
        }
        httpServer.start();
        baseUrl = "http://127.0.0.1:" + httpServer.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        answering.incrementAndGet();
        lastAnswered = System.currentTimeMillis();
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            JsonObject json;
            try {
                json = parseObject(readAll(exchange.getRequestBody()));
            } catch (JsonParseException | IllegalStateException e) {
                sendError(exchange, 400, "The request is not valid JSON");
                return;
            }
            Call call = new Call(method, path, query, json);

            for (Route route : routes) {
                Matcher matcher = route.pattern.matcher(path);
                if (route.method.equals(method) && matcher.matches()) {
                    for (int i = 1; i <= matcher.groupCount(); i++) {
                        call.pathParams.add(matcher.group(i));
                    }
                    handleRest(exchange, route, call);
                    return;
                }
            }
            Command command = commands.get(str(call.head, "command"));
            if ("POST".equals(method) && command != null) {
                handleCommand(exchange, command, call);
            } else if ("POST".equals(method) && call.head.has("command")) {
                JsonObject reply = new JsonObject();
                reply.addProperty("err", "Unknown command " + str(call.head, "command"));
                sendCommandReply(exchange, reply);
            } else {
                sendError(exchange, 404, "No such endpoint: " + method + " " + path);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            sendError(exchange, 500, "The stand-in server failed: " + e);
        } finally {
            exchange.close();
            lastAnswered = System.currentTimeMillis();
            answering.decrementAndGet();
        }
    }

    private void handleCommand(HttpExchange exchange, Command command, Call call) throws IOException {
        JsonObject reply;
        synchronized (state) {
            if (!checkCommandAccess(command.access, call)) {
                reply = new JsonObject();
                reply.addProperty("authenticated", false);
            } else {
                try {
                    reply = command.handler.handle(call);
                } catch (Failure failure) {
                    reply = new JsonObject();
                    reply.addProperty("err", failure.getMessage());
                }
            }
        }
        if (reply == null) {
            send(exchange, 204, null);
        } else {
            sendCommandReply(exchange, reply);
        }
    }

    private boolean checkCommandAccess(Access access, Call call) {
        String uuid = str(call.head, "uuid");
        switch (access) {
            case UUID:
                call.account = state.accountByUuid(uuid);
                return call.account != null;
            case SESSION:
                return checkSession(call, uuid, str(call.head, "appSessionKey"));
            default:
                return true;
        }
    }

    private boolean checkSession(Call call, String uuid, String key) {
        SchoolState.Account account = state.accountBySession(key);
        if (account == null || !account.uuid.equals(uuid)) {
            return false;
        }
        call.account = account;
        call.sessionKey = key;
        return true;
    }

    private void handleRest(HttpExchange exchange, Route route, Call call) throws IOException {
        JsonElement reply;
        synchronized (state) {
            try {
                if (route.access == Access.SESSION) {
                    String sid = call.param("sid");
                    int separator = sid.indexOf("::feed::");
                    if (separator < 0 || !checkSession(call, sid.substring(0, separator),
                            sid.substring(separator + "::feed::".length()))) {
                        throw new Failure("You are not authenticated, logout and login again");
                    }
                }
                reply = route.handler.handle(call);
            } catch (Failure failure) {
                sendError(exchange, failure.status, failure.getMessage());
                return;
            }
        }
        send(exchange, reply == null ? 204 : 200, reply);
    }

    private void sendCommandReply(HttpExchange exchange, JsonObject reply) throws IOException {
        if (!reply.has("authenticated")) {
            reply.addProperty("authenticated", true);
        }
        if (!reply.has("maintenance")) {
            reply.addProperty("maintenance", false);
        }
        send(exchange, 200, reply);
    }

    /** A REST error: ErrorResponseBody inside "error" (see {@link Failure} on the status code). */
    private void sendError(HttpExchange exchange, int status, String message) throws IOException {
        JsonObject error = new JsonObject();
        error.addProperty("title", "Error");
        error.addProperty("message", message);
        error.addProperty("status", status);
        error.addProperty("code", String.valueOf(status));
        JsonObject details = new JsonObject();
        details.addProperty("context", "");
        error.add("details", details);
        JsonObject reply = new JsonObject();
        reply.add("error", error);
        send(exchange, status, reply);
    }

    private void send(HttpExchange exchange, int status, JsonElement reply) throws IOException {
        if (reply == null) {
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        byte[] bytes = gson.toJson(reply).getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        return out.toString("UTF-8");
    }

    private static JsonObject parseObject(String text) {
        if (text.trim().isEmpty()) {
            return new JsonObject();
        }
        return new JsonParser().parse(text).getAsJsonObject();
    }

    private static Map<String, String> parseQuery(String rawQuery) throws UnsupportedEncodingException {
        Map<String, String> query = new LinkedHashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int equals = pair.indexOf('=');
                String name = equals < 0 ? pair : pair.substring(0, equals);
                String value = equals < 0 ? "" : pair.substring(equals + 1);
                query.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            }
        }
        return query;
    }

    /** the object member, or an empty object */
    public static JsonObject obj(JsonObject parent, String name) {
        JsonElement element = parent == null ? null : parent.get(name);
        return element != null && element.isJsonObject() ? element.getAsJsonObject() : new JsonObject();
    }

    /** the member as a string, "" when absent or null */
    public static String str(JsonObject parent, String name) {
        JsonElement element = parent == null ? null : parent.get(name);
        return element == null || element.isJsonNull() ? "" :
                element.isJsonPrimitive() ? element.getAsString() : element.toString();
    }

    private static final class Command {
        final Access access;
        final CommandHandler handler;

        Command(Access access, CommandHandler handler) {
            this.access = access;
            this.handler = handler;
        }
    }

    private static final class Route {
        final String method;
        final Pattern pattern;
        final Access access;
        final RestHandler handler;

        Route(String method, Pattern pattern, Access access, RestHandler handler) {
            this.method = method;
            this.pattern = pattern;
            this.access = access;
            this.handler = handler;
        }
    }
}
