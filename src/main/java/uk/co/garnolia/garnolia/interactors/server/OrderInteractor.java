/*
 * Fetches payment orders from the server, stores them locally and reports each outcome as an
 * EventBus event. Each public method builds a CallbackRunnable whose onRequestReady makes the
 * service call with itself as the callback, labels it for analytics and logging, and posts it to
 * the server query handler. Successful order responses are saved through a DatabaseQueryRunnable
 * that uses the same error event, and the success event is posted only after saving. Failures are
 * carried by the ErrorEvent subclass given to each runnable.
 */
package uk.co.garnolia.garnolia.interactors.server;

import de.greenrobot.event.EventBus;

import java.sql.SQLException;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import retrofit.client.Response;

import uk.co.garnolia.garnolia.data.api.PMService;
import uk.co.garnolia.garnolia.data.api.bodys.ErrorResponseBody;
import uk.co.garnolia.garnolia.data.orm.models.payments.Order;
import uk.co.garnolia.garnolia.interactors.common.CallbackRunnable;
import uk.co.garnolia.garnolia.interactors.common.DatabaseQueryRunnable;
import uk.co.garnolia.garnolia.interactors.common.ErrorEvent;
import uk.co.garnolia.garnolia.interactors.common.TrackableEvent;
import uk.co.garnolia.garnolia.service.ContextService;

public class OrderInteractor {

    public static void fetchPaymentOrders() {
        // Asking for Integer.MAX_VALUE results per page on page 1 requests the whole history in a
        // single page.
        fetchPaymentOrders(Integer.MAX_VALUE, 1);
    }

    private static void fetchPaymentOrders(final int resultsPerPage, final int page) {
        CallbackRunnable<List<Order>> runnable = new CallbackRunnable<List<Order>>(new FetchPaymentOrdersErrorEvent()) {
            @Override
            public void onRequestReady(final String sessionId, final PMService service, final PMService loggingService) {
                service.fetchPaymentHistory(sessionId, resultsPerPage, page, this);
            }

            @Override
            public void onSuccessfulResponse(final List<Order> paymentsOrders, final Response response) {
                new DatabaseQueryRunnable(getErrorEvent()) {

                    @Override
                    public void safeRun() throws SQLException, ContextService.ServiceMissingException {
                        // Orders are upserted one by one without clearing the table first, so
                        // stored orders missing from this response are kept.
                        for (Order order : paymentsOrders) {
                            order.createOrUpdate();
                        }
                        EventBus.getDefault().post(new FetchPaymentOrdersSuccessEvent(paymentsOrders));
                    }
                };
            }
        };
        runnable.setAnalyticsName("/api/v1.0/pluspay/orders (GET)");
        runnable.setLogging("fetchPaymentHistory(" + resultsPerPage + " per page, page " + page);
        ContextService.getServerQueryHandler().post(runnable);
    }

    public static void fetchOrderAfterSuccessfulPayment(final String id, final String trackableId){
        // The trackable id is set on the error event here and on the success event below, so a
        // subscriber can tell which payment either outcome belongs to; the result of
        // setTrackableId is cast back to ErrorEvent for the constructor.
        CallbackRunnable<Order> runnable = new CallbackRunnable<Order>((ErrorEvent) new FetchOrderAfterSuccessfulPaymentErrorEvent().setTrackableId(trackableId)) {
            @Override
            public void onRequestReady(final String sessionId, final PMService service, final PMService loggingService) {
                service.fetchPaymentHistoryById(sessionId, id, this);
            }

            @Override
            public void onSuccessfulResponse(final Order order, final Response response) {
                new DatabaseQueryRunnable(getErrorEvent()) {

                    @Override
                    public void safeRun() throws SQLException, ContextService.ServiceMissingException {
                        // The success event is posted only once the order is stored, so a
                        // subscriber that reacts to it finds the order already saved.
                        order.createOrUpdate();
                        FetchOrderAfterSuccessfulPaymentSuccessEvent successEvent = new FetchOrderAfterSuccessfulPaymentSuccessEvent(order);
                        successEvent.setTrackableId(trackableId);
                        EventBus.getDefault().post(successEvent);
                    }
                };
            }
        };
        runnable.setAnalyticsName("/api/v1.0/pluspay/orders/{id} (GET)");
        runnable.setLogging("fetchPaymentHistoryById("+ id + ")");
        ContextService.getServerQueryHandler().post(runnable);
    }

    public static void fetchEmailForOrder(final String id, final String emailAddress) {
        CallbackRunnable<ErrorResponseBody> runnable = new CallbackRunnable<ErrorResponseBody>(new FetchEmailForOrderErrorEvent()) {
            @Override
            public void onRequestReady(final String sessionId, final PMService service, final PMService loggingService) {
                // The response is typed ErrorResponseBody, but its content is ignored; only the
                // arrival of a response matters.
                service.sendEmailForOrder(sessionId, id, emailAddress, this);
            }

            @Override
            public void onSuccessfulResponse(final ErrorResponseBody errorResponseBody, final Response response) {
                EventBus.getDefault().post(new FetchEmailForOrderSuccessEvent());
            }

            @Override
            protected void onEmptyResponse(final int status) {
                EventBus.getDefault().post(new FetchEmailForOrderSuccessEvent());
            }
        };
        runnable.setAnalyticsName("/api/v1.0/pluspay/orders/{id}/email_receipt (GET)");
        runnable.setLogging("fetchEmailForOrder(" + id + ")");
        ContextService.getServerQueryHandler().post(runnable);
    }

    public static class FetchEmailForOrderSuccessEvent {}
    public static class FetchEmailForOrderErrorEvent extends ErrorEvent {}

    @Data
    @EqualsAndHashCode(callSuper = true)
    public static class FetchOrderAfterSuccessfulPaymentSuccessEvent extends TrackableEvent {
        Order order;

        public FetchOrderAfterSuccessfulPaymentSuccessEvent() {
        }

        public FetchOrderAfterSuccessfulPaymentSuccessEvent(Order order) {
            this.order = order;
        }
    }

    public static class FetchOrderAfterSuccessfulPaymentErrorEvent extends ErrorEvent {
    }

    @Data
    public static class FetchPaymentOrdersSuccessEvent {
        /**
         * Holds the same list instance that was just saved, not a copy.
         */
        List<Order> orders;

        public FetchPaymentOrdersSuccessEvent(final List<Order> orders) {
            this.orders = orders;
        }
    }

    public static class FetchPaymentOrdersErrorEvent extends ErrorEvent {}
}
