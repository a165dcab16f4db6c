/*
 * Sends connection fetch, accept and reject requests for a user account through the server query
 * handler, then turns each server reply into a locally stored connection list and an EventBus
 * event. Each public call builds a StandardCallbackRunnable that supplies the account's sid and
 * issues the PMService request. On success, a DatabaseQueryRunnable runs the shared steps:
 * getConnections filters and flattens the reply and rebuilds the Connection table,
 * getConnectionStateFlags summarises the states, and attachAppSessionKeyToAccount may copy a
 * session key onto the account. Fetch posts a new FetchConnectionsSuccessEvent, while accept and
 * reject share ConnectionsInteractorCallback, which fills the success event it was given. A reply
 * without data leads to fireError instead.
 */
package uk.co.garnolia.garnolia.interactors.server;

import android.support.annotation.WorkerThread;

import de.greenrobot.event.EventBus;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;
import retrofit.client.Response;

import uk.co.garnolia.garnolia.data.api.PMService;
import uk.co.garnolia.garnolia.data.api.bodys.request.ConnectionAcceptRequestBody;
import uk.co.garnolia.garnolia.data.api.bodys.request.ConnectionRejectRequestBody;
import uk.co.garnolia.garnolia.data.api.bodys.request.ConnectionsRequestBody;
import uk.co.garnolia.garnolia.data.api.bodys.response.ConnectionsResponseBody;
import uk.co.garnolia.garnolia.data.orm.models.Connection;
import uk.co.garnolia.garnolia.data.orm.models.UserAccount;
import uk.co.garnolia.garnolia.interactors.common.CallbackRunnable;
import uk.co.garnolia.garnolia.interactors.common.DatabaseQueryRunnable;
import uk.co.garnolia.garnolia.interactors.common.ErrorEvent;
import uk.co.garnolia.garnolia.interactors.common.StandardCallbackRunnable;
import uk.co.garnolia.garnolia.service.ContextService;
import uk.co.garnolia.garnolia.utils.Log;
import uk.co.garnolia.garnolia.utils.network.NetworkUtils;

public class ConnectionsInteractor {

    /**
     * Returns as soon as the callback is posted to the server query handler. The outcome arrives
     * later, either as a FetchConnectionsSuccessEvent on EventBus or through the
     * FetchConnectionsErrorEvent handed to the base class.
     */
    public static void fetchConnectionsFromServer(final UserAccount account) {

        final CallbackRunnable<ConnectionsResponseBody> fetchConnectionsCallback = new StandardCallbackRunnable<ConnectionsResponseBody>(new FetchConnectionsErrorEvent()) {
            @Override
            public String getSid() throws NetworkUtils.NotLoggedInException {
                // The sid is taken from the account passed in, so the request is made for that
                // account. A NotLoggedInException is left for the base class to handle.
                return NetworkUtils.getSid(account);
            }

            @Override
            public void onRequestReady(String sid, PMService service, PMService loggingService) {
                service.fetchConnections(new ConnectionsRequestBody(getUuid(sid)), this);
            }

            @Override
            public void onSuccessfulResponse(final ConnectionsResponseBody connectionsResponseBody, Response response) {
                // The database step receives null as its error event, whereas the event requests
                // in EventInteractor pass getErrorEvent().
                new DatabaseQueryRunnable(null) {

                    @Override
                    public void safeRun() throws SQLException, ContextService.ServiceMissingException {
                        List<Connection> connections = getConnections(connectionsResponseBody);
                        if(connections == null) {
                            fireError("Unable to retrieve connections");
                        } else {
                            // The flags, the session key step and the posted event all work from
                            // the same filtered list.
                            ConnectionStateFlags flags = getConnectionStateFlags(connections);
                            attachAppSessionKeyToAccount(account, connections);
                            EventBus.getDefault().post(new FetchConnectionsSuccessEvent(connections, flags));
                        }
                    }
                };
            }
        };
        fetchConnectionsCallback.setAnalyticsName("/api/ApiFetchConnections");
        fetchConnectionsCallback.setLogging("fetchConnectionsFromServer()");

        ContextService.getServerQueryHandler().post(fetchConnectionsCallback);
    }

    /**
     * childDob and the connection's id go into the accept body unchanged. The reply is processed
     * like a fetch, so the local Connection table is rebuilt from the list the server returns.
     */
    public static void acceptConnection(final UserAccount account, final Connection connection, final ErrorEvent errorEvent, final String childDob) {
        final CallbackRunnable<ConnectionsResponseBody> acceptConnectionsCallback = new ConnectionsInteractorCallback(account, new AcceptConnectionsSuccessEvent(), errorEvent) {
            @Override
            public String getSid() throws NetworkUtils.NotLoggedInException {
                return NetworkUtils.getSid(account);
            }

            @Override
            public void onRequestReady(String sid, PMService service, PMService loggingService) {
                service.acceptConnection(new ConnectionAcceptRequestBody(getUuid(sid), connection.getId(), childDob), this);
            }
        };
        acceptConnectionsCallback.setAnalyticsName("/api/ApiFetchConnections");
        acceptConnectionsCallback.setLogging("acceptConnection()");

        ContextService.getServerQueryHandler().post(acceptConnectionsCallback);

    }

    /**
     * Takes a raw id string rather than a Connection. Failures are reported with the ErrorEvent
     * supplied by the caller.
     */
    public static void rejectConnection(final UserAccount account, final String id, final ErrorEvent errorEvent) {
        final CallbackRunnable<ConnectionsResponseBody> rejectConnectionsCallback = new ConnectionsInteractorCallback(account, new RejectConnectionsSuccessEvent(), errorEvent) {
            @Override
            public String getSid() throws NetworkUtils.NotLoggedInException {
                return NetworkUtils.getSid(account);
            }

            @Override
            public void onRequestReady(String sid, PMService service, PMService loggingService) {
                service.rejectConnection(new ConnectionRejectRequestBody(getUuid(sid), id), this);
            }
        };
        rejectConnectionsCallback.setAnalyticsName("/api/ApiFetchConnections");
        rejectConnectionsCallback.setLogging("rejectConnection()");

        ContextService.getServerQueryHandler().post(rejectConnectionsCallback);
    }

    /**
     * Returns null when the reply has no data or no connection list, and then leaves the table
     * untouched. Otherwise it empties the Connection table first, so only the entries kept below
     * remain stored.
     */
    @WorkerThread
    private static List<Connection> getConnections(final ConnectionsResponseBody connectionsResponseBody) throws ContextService.ServiceMissingException, SQLException {
        List<Connection> connections = new ArrayList<>();

        if (connectionsResponseBody.getData() != null && connectionsResponseBody.getData().getConnections() != null) {
            ContextService.clearTable(Connection.class);
            for (Connection app : connectionsResponseBody.getData().getConnections()) {
                // Entries with no app type are kept only if their id contains "connection". A
                // "feed" entry with a nested list is replaced by its nested connections, and a
                // "feed" without one is kept unless its status is 1. Any other app type is
                // dropped, and every kept entry has its id shortened by processId before
                // createOrUpdate.
                if (app.getAppType() == null) {
                    if (app.getId().contains("connection")) {
                        app.setId(processId(app.getId()));
                        connections.add(app);
                        app.createOrUpdate();
                    }
                } else {
                    if (app.getAppType().equals("feed")) {
                        if (app.getConnections() != null) {
                            for (Connection connection : app.getConnections()) {
                                connection.setId(processId(connection.getId()));
                                connections.add(connection);
                                connection.createOrUpdate();
                            }
                        }
                        else {
                            if (app.getStatus() != 1) {
                                app.setId(processId(app.getId()));
                                connections.add(app);
                                app.createOrUpdate();
                            }
                        }
                    }
                }
            }
        } else
            connections = null;
        return connections;
    }

    /**
     * Acts only when the account exists and has no session key yet. It updates the account through
     * the DAO once for each connection that carries a non-empty key, so with several such
     * connections the last one's key is the one left stored.
     */
    @WorkerThread
    private static void attachAppSessionKeyToAccount(UserAccount account, List<Connection> connections) throws ContextService.ServiceMissingException, SQLException {
        if(account != null) {
            if(account.getAppSessionKey() == null || account.getAppSessionKey().equals("")) {
                for(Connection connection : connections) {
                    if(connection.getAppSessionKey() != null && !connection.getAppSessionKey().equals("")) {
                        account.setAppSessionKey(connection.getAppSessionKey());
                        ContextService.getUserAccountDao().update(account);
                    }
                }
            }
        }
    }

    /**
     * Each connection sets at most one flag, tested in the order pending, rejected, connected. A
     * connection reporting both pending and connected therefore counts only as pending, and an
     * empty list gives all three flags false.
     */
    public static ConnectionStateFlags getConnectionStateFlags(List<Connection> connections) {
        boolean containsPending = false;
        boolean containsRejected = false;
        boolean containsConnected = false;

        for(Connection connection : connections) {
            if(connection.isPending()) containsPending = true;
            else if (connection.isRejected()) containsRejected = true;
            else if(connection.isConnected()) containsConnected = true;
        }

        return new ConnectionStateFlags(containsPending, containsRejected, containsConnected);
    }

    /**
     * Keeps the text between the first and second hyphens, or everything after the first hyphen
     * when there is only one: "x-42-y" gives "42", and "x-42" gives "42". A null id becomes an
     * empty string, and an id with no hyphen is logged as invalid and also becomes empty.
     */
    private static String processId(String rawId) {
        String id = "";
        if(rawId == null) {
            id = "";
        } else if (!rawId.contains("-")) {
            Log.e(ConnectionsInteractor.class.getSimpleName(), "App id invalid: " + rawId);
            id = "";
        } else {
            id = rawId.substring(rawId.indexOf("-") + 1);
            if (id.contains("-")) {
                id = id.substring(0, id.indexOf("-"));
            }
        }
        return id;
    }

    // Convenience call to split up code
    private abstract static class ConnectionsInteractorCallback extends StandardCallbackRunnable<ConnectionsResponseBody> {
        /**
         * Supplied by the caller; this same instance is filled and posted once the reply has been
         * processed.
         */
        ConnectionsSuccessEvent mSuccessEvent;
        UserAccount mAccount;

        public ConnectionsInteractorCallback(UserAccount account, ConnectionsSuccessEvent successEvent, ErrorEvent errorEvent) {
            super(errorEvent);
            mSuccessEvent = successEvent;
            mAccount = account;
        }

        @Override
        public void onSuccessfulResponse(final ConnectionsResponseBody connectionsResponseBody, Response response) {
            new DatabaseQueryRunnable(null) {
                @Override
                public void safeRun() throws SQLException, ContextService.ServiceMissingException {
                    List<Connection> connections = getConnections(connectionsResponseBody);
                    if(connections == null) {
                        ConnectionsInteractorCallback.this.fireError("Unable to retrieve connections");
                    } else {
                        ConnectionStateFlags flags = getConnectionStateFlags(connections);
                        attachAppSessionKeyToAccount(mAccount, connections);
                        // The Lombok setters replace the event's list and flags outright rather
                        // than adding to the list made by the no-argument constructor.
                        mSuccessEvent.setConnections(connections);
                        mSuccessEvent.setFlags(flags);
                        EventBus.getDefault().post(mSuccessEvent);
                    }
                }
            };
        }
    }

    /**
     * The generated constructor takes the fields in the order pending, rejected, connected, which
     * matches the call in getConnectionStateFlags.
     */
    @AllArgsConstructor
    @Data
    public static class ConnectionStateFlags {
        boolean containsPending = false;
        boolean containsRejected = false;
        boolean containsConnected = false;
    }

    /**
     * The no-argument constructor leaves an empty list and null flags. Accept and reject events
     * are created this way and filled through the setters before being posted.
     */
    @NoArgsConstructor
    @EqualsAndHashCode
    @Data
    @ToString
    public static class ConnectionsSuccessEvent {
        List<Connection> connections = new ArrayList<>();
        ConnectionStateFlags flags;

        // Copies the given connections into this event's own list
        public ConnectionsSuccessEvent(List<Connection> connections, ConnectionStateFlags flags) {
            if (connections != null) {
                this.connections.addAll(connections);
            }
            this.flags = flags;
        }
    }

    public static class FetchConnectionsSuccessEvent extends ConnectionsSuccessEvent {

        public FetchConnectionsSuccessEvent(List<Connection> connections, ConnectionStateFlags flags) {
            super(connections, flags);
        }
    }

    public static class AcceptConnectionsSuccessEvent extends ConnectionsSuccessEvent {}

    public static class RejectConnectionsSuccessEvent extends ConnectionsSuccessEvent {}

    public static class FetchConnectionsErrorEvent extends ErrorEvent {}

    public static class AcceptConnectionsErrorEvent extends ErrorEvent {}

    public static class RejectConnectionsErrorEvent extends ErrorEvent {}
}
