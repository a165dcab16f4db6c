/*
 * Fetches a balance's transaction history page by page from the server and mirrors it into the
 * local database, and reads and writes a product's balance reminder frequency. The single-argument
 * transaction fetch deletes the stored rows for the balance and then requests page 1. Each stored
 * page posts an update event, which an anonymous EventBus listener uses to request the next page
 * until a short page arrives; it then posts a finished event. Every request is a CallbackRunnable
 * posted to the server query handler, and its success callback hands the result to a
 * DatabaseQueryRunnable for storage.
 */
package uk.co.garnolia.garnolia.interactors.server;

import android.widget.Toast;

import de.greenrobot.event.EventBus;

import java.sql.SQLException;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;

import retrofit.client.Response;

import uk.co.garnolia.garnolia.R;
import uk.co.garnolia.garnolia.data.api.PMService;
import uk.co.garnolia.garnolia.data.api.bodys.ErrorResponseBody;
import uk.co.garnolia.garnolia.data.orm.models.payments.BalanceFrequency;
import uk.co.garnolia.garnolia.data.orm.models.payments.BalanceTransaction;
import uk.co.garnolia.garnolia.data.orm.models.payments.Product;
import uk.co.garnolia.garnolia.interactors.common.CallbackRunnable;
import uk.co.garnolia.garnolia.interactors.common.DatabaseQueryRunnable;
import uk.co.garnolia.garnolia.interactors.common.ErrorEvent;
import uk.co.garnolia.garnolia.service.ContextService;
import uk.co.garnolia.garnolia.utils.ToastUtils;

public class BalanceInteractor {

    /**
     * Posted once, after the last page has been stored. Listeners tell balances apart by
     * balanceId.
     */
    @Data
    @AllArgsConstructor
    public static class FetchBalanceTransactionsFinishedEvent {
        private String balanceId;
    }

    /**
     * Posted after each page is stored. The generated constructor takes page, balanceId and
     * transactions in that order. The list is the full server page, including entries that were
     * skipped when saving.
     */
    @Data
    @AllArgsConstructor
    public static class FetchBalanceTransactionsUpdateEvent {
        private int page;
        private String balanceId;
        private List<BalanceTransaction> transactions;
    }

    /**
     * Error event tied to one balance, so the paging listener for that balance can stop.
     */
    @Data
    @AllArgsConstructor
    public static class FetchBalanceTransactionsErrorEvent extends ErrorEvent {
        private String balanceId;
    }

    public static void fetchBalanceTransactions(final String balanceId) {
        final EventBus eventBus = EventBus.getDefault();
        // Registered before any request is made, so the page-1 update cannot be missed. Its page
        // counter starts at 1 and must match the page in each update. Updates for other balances
        // or other pages are ignored.
        eventBus.register(new Object() {
            private int page = 1;
            public void onEvent(FetchBalanceTransactionsErrorEvent e) {
                if (e.getBalanceId().equals(balanceId)) {
                    // Any error for this balance ends paging, and no finished event is posted in
                    // that case.
                    eventBus.unregister(this);
                }
            }

            public void onEvent(FetchBalanceTransactionsUpdateEvent e) {
                if (e.getBalanceId().equals(balanceId) && e.getPage() == page) {
                    // A full page of 20 means more transactions may follow
                    if (e.getTransactions().size() == 20) {
                        // For example, page 1 with 20 rows moves the counter to 2 and requests
                        // page 2. If that page returns 7 rows, the else branch ends the chain.
                        page++;
                        fetchBalanceTransactions(balanceId, page);
                    } else {
                        eventBus.unregister(this);
                        EventBus.getDefault().post(new FetchBalanceTransactionsFinishedEvent(balanceId));
                    }
                }
            }
        });

        new DatabaseQueryRunnable(new FetchBalanceTransactionsErrorEvent(balanceId)) {
            @Override
            public void safeRun() throws SQLException, ContextService.ServiceMissingException {
                // Old rows for the balance are removed before page 1 is requested. Once paging
                // ends, the table holds only the freshly fetched set for this balance.
                List<BalanceTransaction> existing = ContextService.getBalanceTransactionDao().queryBuilder().where().in("balanceId", balanceId).query();
                ContextService.getBalanceTransactionDao().delete(existing);
                fetchBalanceTransactions(balanceId, 1);
            }
        };
    }

    public static void fetchBalanceTransactions(final String balanceId, final int page) {
        CallbackRunnable<List<BalanceTransaction>> call = new CallbackRunnable<List<BalanceTransaction>>(new FetchBalanceTransactionsErrorEvent(balanceId)) {
            @Override
            public void onRequestReady(String sid, PMService service, PMService loggingService) {
                service.fetchBalanceOrders(sid, balanceId, page, this);
            }

            @Override
            public void onSuccessfulResponse(final List<BalanceTransaction> transactions, Response response) {
                new DatabaseQueryRunnable(getErrorEvent()) {
                    @Override
                    public void safeRun() throws SQLException, ContextService.ServiceMissingException {
                        for (BalanceTransaction transaction : transactions) {
                            // Transactions of types 4 and 5 are not stored, but they still count
                            // toward the page size that the listener checks.
                            if (transaction.getType() == 4 || transaction.getType() == 5) continue;
                            // Tagging each row with balanceId here is what lets the delete query
                            // in the single-argument fetch find these rows next time.
                            transaction.setBalanceId(balanceId);
                            transaction.createOrUpdate();
                        }
                        EventBus.getDefault().post(new FetchBalanceTransactionsUpdateEvent(page, balanceId, transactions));
                    }
                };
            }
        };
        call.setAnalyticsName("/api/v1.0/pluspay/balance/{id}/transactions/{page} (GET)");
        call.setLogging("fetchBalanceTransactions(" + balanceId + ")");
        ContextService.getServerQueryHandler().post(call);
    }

    @Data
    @AllArgsConstructor
    public static class SetBalanceFrequencySuccessEvent {
        private String balanceId;
        private BalanceFrequency frequency;
    }

    public static class SetBalanceFrequencyErrorEvent extends ErrorEvent {

    }

    /**
     * Fetches the reminder frequency for the balance the product is linked to. The caller supplies
     * the events to post. eventId identifies the entry in ProductsInteractor's fetch-state tracker
     * that must be stopped when this request ends.
     */
    public static void fetchBalanceFrequency(final Product product, final ErrorEvent errorEvent, final Object successEvent, final int eventId) {
        CallbackRunnable<BalanceFrequency> call = new CallbackRunnable<BalanceFrequency>(errorEvent) {
            @Override
            public void onRequestReady(String sid, PMService service, PMService loggingService) {
                service.fetchBalanceFrequency(sid, product.getLinkedToBalance(), this);
            }

            @Override
            public void onSuccessfulResponse(final BalanceFrequency frequency, Response response) {
                new DatabaseQueryRunnable(getErrorEvent()) {
                    @Override
                    public void safeRun() throws SQLException, ContextService.ServiceMissingException {
                        // The frequency is linked to the product before both are saved, and the
                        // caller's success event is posted only after these writes.
                        frequency.setProduct(product);
                        frequency.createOrUpdate();
                        product.createOrUpdate();
                        EventBus.getDefault().post(successEvent);
                        ProductsInteractor.sProductFetchStateProcess.stopFetchingEvent(eventId);
                    }
                };
            }

            @Override
            protected void onError(final String error) {
                // The fetch state is stopped on a server error too, so the tracker is not left
                // waiting for this event.
                ProductsInteractor.sProductFetchStateProcess.stopFetchingEvent(eventId);
            }
        };
        call.setAnalyticsName("/api/v1.0/pluspay/balance/{id}/transactions/{page} (GET)");
        call.setLogging("fetchBalanceFrequency(" + product.getLinkedToBalance() + ")");
        ContextService.getServerQueryHandler().post(call);
    }

    /**
     * Sends the frequency to the server for the product's linked balance. On success it stores the
     * frequency locally and shows a confirmation toast.
     */
    public static void setBalanceFrequency(final BalanceFrequency balanceFrequency) {
        CallbackRunnable<ErrorResponseBody> call = new CallbackRunnable<ErrorResponseBody>(new SetBalanceFrequencyErrorEvent()) {
            @Override
            public void onRequestReady(String sid, PMService service, PMService loggingService) {
                // The session id is copied onto the body before it is sent, so the locally saved
                // copy carries it as well.
                balanceFrequency.setSid(sid);
                service.setBalanceFrequency(sid, balanceFrequency.getProduct().getLinkedToBalance(), balanceFrequency, this);
            }

            @Override
            public void onSuccessfulResponse(final ErrorResponseBody errorResponseBody, Response response) {
                new DatabaseQueryRunnable(new SetBalanceFrequencyErrorEvent()) {
                    @Override
                    public void safeRun() throws SQLException, ContextService.ServiceMissingException {
                        balanceFrequency.createOrUpdate();
                    }
                };
                ToastUtils.makeText(R.string.reminderFrequencyUpdated, Toast.LENGTH_LONG);
            }
        };
        call.setAnalyticsName("/api/v1.0/pluspay/balance/{id}/transactions/{page} (GET)");
        call.setLogging("setBalanceFrequency(" + balanceFrequency.getProduct().getLinkedToBalance() + ")");
        ContextService.getServerQueryHandler().post(call);
    }

}
