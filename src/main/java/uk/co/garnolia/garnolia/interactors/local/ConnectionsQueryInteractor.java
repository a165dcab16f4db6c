/*
 * Loads every cached connection on the database thread and turns it into a
 * QueryForConnectionsEvent. That event subclasses the server interactor's success event, so under
 * EventBus's default event inheritance, subscribers to the server result also receive the cached
 * list.
 */
package uk.co.garnolia.garnolia.interactors.local;

import android.os.Handler;
import android.os.Looper;

import de.greenrobot.event.EventBus;

import java.util.List;

import uk.co.garnolia.garnolia.data.orm.models.Connection;
import uk.co.garnolia.garnolia.interactors.server.ConnectionsInteractor;
import uk.co.garnolia.garnolia.service.ContextService;
import uk.co.garnolia.garnolia.utils.Log;

public class ConnectionsQueryInteractor {
    public static void getConnectionsFromCache() {
        ContextService.getsDatabaseQueryHandler().post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Only the database read happens on the database thread. The finished event is
                    // captured as final and handed to the main looper.
                    final QueryForConnectionsEvent event = new QueryForConnectionsEvent(ContextService.getConnectionsAppDao().queryForAll());
                    // The subscriber touches views from the posting thread
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            EventBus.getDefault().post(event);
                        }
                    });
                } catch (Exception e) {
                    Log.e(e);
                }
            }
        });
    }

    public static class QueryForConnectionsEvent extends ConnectionsInteractor.ConnectionsSuccessEvent {
        public QueryForConnectionsEvent(List<Connection> connections) {
            // The state flags are derived from the cached list through the same helper the server
            // path uses, so cached and fetched events carry flags computed the same way.
            super(connections, ConnectionsInteractor.getConnectionStateFlags(connections));
        }
    }
}
