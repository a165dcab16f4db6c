/*
 * Downloads the product filter list from the server and mirrors it into the local ProductFilter
 * table. fetchFilters builds a CallbackRunnable whose onRequestReady calls the service with the
 * runnable itself as the callback. On a successful response the storage work is wrapped in a
 * DatabaseQueryRunnable that shares the same error event. FetchFilterSuccessEvent is posted on the
 * default EventBus only after every filter is saved.
 */
package uk.co.garnolia.garnolia.interactors.server;

import de.greenrobot.event.EventBus;

import java.sql.SQLException;
import java.util.List;

import lombok.Data;
import retrofit.client.Response;

import uk.co.garnolia.garnolia.data.api.PMService;
import uk.co.garnolia.garnolia.data.orm.models.payments.ProductFilter;
import uk.co.garnolia.garnolia.interactors.common.CallbackRunnable;
import uk.co.garnolia.garnolia.interactors.common.DatabaseQueryRunnable;
import uk.co.garnolia.garnolia.interactors.common.ErrorEvent;
import uk.co.garnolia.garnolia.service.ContextService;

public class FilterInteractor {

    public static void fetchFilters() {
        CallbackRunnable<List<ProductFilter>> runnable = new CallbackRunnable<List<ProductFilter>>(new FetchFilterErrorEvent()) {
            @Override
            public void onRequestReady(String sessionId, PMService service, PMService loggingService) {
                service.fetchFilters(sessionId, this);
            }

            @Override
            public void onSuccessfulResponse(final List<ProductFilter> paymentsFilters, final Response response) {
                new DatabaseQueryRunnable(getErrorEvent()) {

                    @Override
                    public void safeRun() throws SQLException, ContextService.ServiceMissingException {
                        // Clearing the table before saving makes it match the response exactly, so
                        // a filter the server no longer returns is dropped; an empty list leaves
                        // the table empty.
                        ContextService.clearTable(ProductFilter.class);
                        for (ProductFilter filter : paymentsFilters) {
                            filter.createOrUpdate();
                        }
                        EventBus.getDefault().post(new FetchFilterSuccessEvent(paymentsFilters));
                    }
                };
            }
        };
        runnable.setAnalyticsName("/api/v1.0/pluspay/products/filters (GET)");
        runnable.setLogging("fetchFilters");
        // The analytics name and logging label are set before the runnable goes to the shared
        // server query handler, which is the step that starts the request.
        ContextService.getServerQueryHandler().post(runnable);
    }

    @Data
    public static class FetchFilterSuccessEvent {
        List<ProductFilter> filters;

        public FetchFilterSuccessEvent(List<ProductFilter> filters) {
            this.filters = filters;
        }
    }

    public static class FetchFilterErrorEvent extends ErrorEvent {

    }
}
