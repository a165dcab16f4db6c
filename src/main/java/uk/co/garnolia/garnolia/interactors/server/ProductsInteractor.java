/*
 * Loads payment products from the server, saves them locally and tracks how many product fetches
 * are still running. Each fetch registers with the shared static sProductFetchStateProcess when
 * its request starts, keeping the id it gets back. It releases that registration with the same id
 * on success or error, and the FetchStateProcess turns this into FetchProductStateChangeEvent
 * posts. Single-product fetches suppress their own toasts and instead queue the error, to be shown
 * once fetching is no longer in progress. addToWaitingList is a separate request that only posts
 * success or error events.
 */
package uk.co.garnolia.garnolia.interactors.server;

import android.widget.Toast;

import de.greenrobot.event.EventBus;

import java.sql.SQLException;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import retrofit.client.Response;

import uk.co.garnolia.garnolia.data.api.PMService;
import uk.co.garnolia.garnolia.data.api.bodys.ErrorResponseBody;
import uk.co.garnolia.garnolia.data.api.bodys.request.WaitingListRequestBody;
import uk.co.garnolia.garnolia.data.orm.models.payments.Product;
import uk.co.garnolia.garnolia.data.orm.models.payments.ProductSummary;
import uk.co.garnolia.garnolia.data.orm.models.payments.ProductSummaryItem;
import uk.co.garnolia.garnolia.interactors.common.CallbackRunnable;
import uk.co.garnolia.garnolia.interactors.common.DatabaseQueryRunnable;
import uk.co.garnolia.garnolia.interactors.common.ErrorEvent;
import uk.co.garnolia.garnolia.interactors.common.FetchStateProcess;
import uk.co.garnolia.garnolia.service.ContextService;
import uk.co.garnolia.garnolia.ui.payments.common.utils.PaymentCategories;
import uk.co.garnolia.garnolia.utils.ToastUtils;

public class ProductsInteractor {

    /**
     * It is static and shared by both fetch methods, so their start and stop calls feed one fetch
     * state.
     */
    public static FetchProductStateProcess sProductFetchStateProcess = new FetchProductStateProcess();

    public static void fetchPaymentProductsFromServer() {
        CallbackRunnable<List<ProductSummaryItem>> runnable = new CallbackRunnable<List<ProductSummaryItem>>(new FetchPaymentProductsFromServerErrorEvent()) {

            // Each runnable gets its own id from startFetchingEvent, and that same id is passed to
            // stopFetchingEvent on both the success and the error path.
            int eventId;

            @Override
            public void onRequestReady(final String sessionId, final PMService service, final PMService loggingService) {
                eventId = sProductFetchStateProcess.startFetchingEvent();
                service.getChangedProducts(sessionId, this);
            }

            @Override
            public void onSuccessfulResponse(final List<ProductSummaryItem> paymentsProductSearchItem, final Response response) {
                new DatabaseQueryRunnable(getErrorEvent()) {
                    @Override
                    public void safeRun() throws SQLException, ContextService.ServiceMissingException {
                        // The list of summary items is stored through a fresh ProductSummary. The
                        // success event is posted before the fetch event is stopped.
                        ProductSummary search = new ProductSummary();
                        search.createOrUpdate(paymentsProductSearchItem);
                        EventBus.getDefault().post(new FetchPaymentProductsFromServerSuccessEvent(search));
                        sProductFetchStateProcess.stopFetchingEvent(eventId);
                    }
                };
            }

            @Override
            protected void onError(final String error) {
                sProductFetchStateProcess.stopFetchingEvent(eventId);
            }
        };
        runnable.setAnalyticsName("/api/v1.0/pluspay/products/changed (GET)");
        runnable.setLogging("fetchPaymentProductsFromServer()");
        ContextService.getServerQueryHandler().post(runnable);
    }

    public static void fetchProductFromServer(final String id) {
        // The success event is created up front with only the product id; the product is filled in
        // when the response arrives.
        fetchProductFromServer(id, new FetchProductFromServerSuccessEvent(id));
    }

    public static void fetchProductFromServer(final String id, final FetchProductFromServerSuccessEvent successEvent) {
        CallbackRunnable<Product> runnable = new CallbackRunnable<Product>(new FetchProductFromServerErrorEvent(id)) {

            int eventId;

            @Override
            public void onRequestReady(final String sessionId, final PMService service, final PMService loggingService) {
                eventId = sProductFetchStateProcess.startFetchingEvent();
                service.fetchProductById(sessionId, id, this);
            }

            @Override
            public void onSuccessfulResponse(final Product paymentsProduct, final Response response) {
                // The product is set on the caller-supplied event before branching, so the event
                // carries it on either branch.
                successEvent.setProduct(paymentsProduct);
                // products of category 19 are completed by BalanceInteractor
                if(paymentsProduct.getCategoryId() == PaymentCategories.BALANCE){
                    // This branch neither saves the product nor stops the fetch event itself, so
                    // BalanceInteractor receives the error event, the success event and eventId.
                    BalanceInteractor.fetchBalanceFrequency(paymentsProduct, getErrorEvent(), successEvent, eventId);
                }else {
                    // The product is saved before the success event is posted, so a subscriber
                    // reacting to the event finds it already stored. The fetch event is stopped
                    // last.
                    new DatabaseQueryRunnable(getErrorEvent()) {
                        @Override
                        public void safeRun() throws SQLException, ContextService.ServiceMissingException {
                            paymentsProduct.createOrUpdate();
                            EventBus.getDefault().post(successEvent);
                            sProductFetchStateProcess.stopFetchingEvent(eventId);
                        }
                    };
                }
            }

            @Override
            protected boolean showToast() {
                return false;
            }

            @Override
            protected void onError(final String error) {
                // The error is queued before the fetch event is stopped, so the listener waiting
                // for the not-in-progress state is already registered if this stop ends fetching.
                sProductFetchStateProcess.setErrorOnFinished(error);
                sProductFetchStateProcess.stopFetchingEvent(eventId);
            }
        };
        runnable.setAnalyticsName("/api/v1.0/pluspay/products/search?id (GET)");
        runnable.setLogging("fetchProductFromServer(" + id + ")");
        ContextService.getServerQueryHandler().post(runnable);
    }


    public static void addToWaitingList(final String id, final String selectedChildId, final String selectedOptionId) {
        CallbackRunnable<ErrorResponseBody> runnable = new CallbackRunnable<ErrorResponseBody>(new AddToWaitingListErrorEvent()) {
            @Override
            public void onRequestReady(final String session, final PMService service, final PMService loggingservice) {
                // This endpoint takes the session inside the request body rather than as a
                // separate argument.
                service.addToWaitingList(id, new WaitingListRequestBody(session, selectedChildId), this);

            }

            @Override
            public void onSuccessfulResponse(final ErrorResponseBody errorResponseContainer, final Response response) {
                EventBus.getDefault().post(new AddToWaitingListSuccess());
            }

            @Override
            protected void onEmptyResponse(final int status) {
                // Only a 2xx status with no body counts as success. For example, 204 posts
                // AddToWaitingListSuccess, while 404 goes to the superclass handling.
                if(status < 200 || status >= 300){
                    super.onEmptyResponse(status);
                }else{
                    EventBus.getDefault().post(new AddToWaitingListSuccess());
                }
            }
        };
        runnable.setAnalyticsName("/api/v1.0/pluspay/products/{id}/waiting_list (POST)");
        ContextService.getServerQueryHandler().post(runnable);
    }

    public static class AddToWaitingListSuccess {
    }

    public static class AddToWaitingListErrorEvent extends ErrorEvent {

    }

    /**
     * Built either from a product id, with the product set later by fetchProductFromServer, or
     * from a product with no id.
     */
    @Data
    public static class FetchProductFromServerSuccessEvent {
        private String productId;

        public String getProductId() {
            return productId;
        }

        private Product product;

        public Product getProduct() {
            return product;
        }

        public FetchProductFromServerSuccessEvent(String productId) {
            this.productId = productId;
        }

        public FetchProductFromServerSuccessEvent(Product product) {
            this.product = product;
        }
    }

    /**
     * Carries the requested product id so a failure can be matched to its request; equality
     * includes the ErrorEvent fields.
     */
    @Data
    @EqualsAndHashCode(callSuper = true)
    public static class FetchProductFromServerErrorEvent extends ErrorEvent {
        private String productId;

        public FetchProductFromServerErrorEvent(String productId) {
            this.productId = productId;
        }

        public String getProductId() {
            return productId;
        }
    }

    @Data
    public static class FetchPaymentProductsFromServerSuccessEvent {
        ProductSummary search;

        public FetchPaymentProductsFromServerSuccessEvent(final ProductSummary search) {
            this.search = search;
        }
    }

    public static class FetchPaymentProductsFromServerErrorEvent extends ErrorEvent {
    }

    /**
     * Specialises the shared fetch-state tracking for products. It supplies the state-change event
     * type and the ten-item notification, and it adds a single queued error toast.
     */
    public static class FetchProductStateProcess extends FetchStateProcess<FetchProductStateChangeEvent> {

        @Override
        public FetchProductStateChangeEvent getInstance(boolean inProgress) {
            return new FetchProductStateChangeEvent(inProgress);
        }

        @Override
        public void fire10EventIncrement() {
            EventBus.getDefault().post(new FetchProductNewTenItems());
        }

        /**
         * Holds the latest error waiting to be shown; while it is non-null, setErrorOnFinished
         * does not register a second listener.
         */
        private String waitingError;

        public void setErrorOnFinished(String error) {
            // Only the first error in a run registers a listener; later calls just overwrite
            // waitingError. So if failures A and then B happen before fetching ends, one toast
            // shows B.
            if (waitingError == null) {
                // The anonymous subscriber is registered with the default EventBus and reacts to
                // FetchProductStateChangeEvent through its onEvent method.
                EventBus.getDefault().register(new Object() {
                    public void onEvent(FetchProductStateChangeEvent event) {
                        if (!event.isInProgress()) {
                            // It unregisters itself on the first not-in-progress event and resets
                            // waitingError to null, so the next error registers a fresh listener.
                            EventBus.getDefault().unregister(this);
                            ToastUtils.makeText(waitingError, Toast.LENGTH_LONG);
                            waitingError = null;
                        }
                    }
                });
            }
            waitingError = error;
        }
    }

    /**
     * Posted by fire10EventIncrement; it carries no data.
     */
    public static class FetchProductNewTenItems {
    }

    public static class FetchProductStateChangeEvent extends FetchStateProcess.FetchStateProcessEvent {
        public FetchProductStateChangeEvent(boolean inProgress) {
            super(inProgress);
        }
    }


}
