/*
 * Base for database work run on the ContextService database query handler. Constructing an
 * instance posts it, so no separate start call is needed. run calls safeRun and turns SQL failures
 * or a missing service into the optional ErrorEvent on the EventBus.
 */
package uk.co.garnolia.garnolia.interactors.common;

import de.greenrobot.event.EventBus;

import java.sql.SQLException;

import uk.co.garnolia.garnolia.service.ContextService;
import uk.co.garnolia.garnolia.utils.Log;

public abstract class DatabaseQueryRunnable implements Runnable {

    private ErrorEvent mErrorEvent;

    public DatabaseQueryRunnable(ErrorEvent event) {
        mErrorEvent = event;
        ContextService.getsDatabaseQueryHandler().post(this);
    }

    @Override
    public void run() {
        String errorMessage = null;

        try {
            safeRun();
            // The return skips error posting; runtime exceptions other than the two caught here
            // are not handled.
            return;
        } catch (SQLException e) {
            Log.e(e);
            errorMessage = "Database exception";
        } catch (ContextService.ServiceMissingException e) {
            Log.e(e);
            errorMessage = "Service has closed. Please restart the app";
        }

        if (mErrorEvent != null) {
            mErrorEvent.setError(errorMessage);
            EventBus.getDefault().post(mErrorEvent);
        }

    }

    public abstract void safeRun() throws SQLException, ContextService.ServiceMissingException;
}
