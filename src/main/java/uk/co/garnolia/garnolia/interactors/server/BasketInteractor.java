/*
 * Keeps the local basket in step with the server's basket API: each public entry point builds a
 * CallbackRunnable, queues it on the server query handler, and on success hands the reply to a
 * DatabaseQueryRunnable that updates the stored BasketItem rows and ContextService before posting
 * EventBus events. setProductQuantityInBasket chooses one of three requests (add, edit or delete),
 * while fetchBasket replaces the whole basket. Every request opens a progress event on the shared
 * sBasketFetchStateProcess in onRequestReady and closes it with the same id on success or error.
 * Listeners learn of results only through the nested event classes.
 */
package uk.co.garnolia.garnolia.interactors.server;

import de.greenrobot.event.EventBus;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

import retrofit.client.Response;

import uk.co.garnolia.garnolia.data.api.PMService;
import uk.co.garnolia.garnolia.data.api.bodys.payments.PaymentBasketItemOrError;
import uk.co.garnolia.garnolia.data.api.bodys.payments.PostBasketItemBody;
import uk.co.garnolia.garnolia.data.orm.models.payments.BasketItem;
import uk.co.garnolia.garnolia.interactors.common.CallbackRunnable;
import uk.co.garnolia.garnolia.interactors.common.DatabaseQueryRunnable;
import uk.co.garnolia.garnolia.interactors.common.ErrorEvent;
import uk.co.garnolia.garnolia.interactors.common.FetchStateProcess;
import uk.co.garnolia.garnolia.interactors.common.TrackableEvent;
import uk.co.garnolia.garnolia.service.ContextService;

/**
 * Has only static members, so all callers share the one progress tracker and the same
 * queued-request pattern.
 */
public class BasketInteractor {

    /**
     * Shared by all four request kinds, not just fetchBasket, so its progress state covers any
     * basket request in flight.
     */
    public static FetchBasketStateProcess sBasketFetchStateProcess = new FetchBasketStateProcess();

    public static void fetchBasket() {
        // Query the basket items from the server.
        CallbackRunnable<List<PaymentBasketItemOrError>> callbackRunnable = new CallbackRunnable<List<PaymentBasketItemOrError>>(new FetchBasketErrorEvent()) {
            // Set in onRequestReady and read later in safeRun or onError, so that the id passed to
            // stopFetchingEvent is the one startFetchingEvent returned for this request.
            private int eventId;

            @Override
            public void onRequestReady(String sid, PMService service, PMService loggingService) {

                // Progress starts only once the request is ready to send, not when it is queued.
                eventId = sBasketFetchStateProcess.startFetchingEvent();

                // Call the web service method that corresponds to this interface.
                service.fetchBasket(sid, this);
            }

            @Override
            public void onSuccessfulResponse(final List<PaymentBasketItemOrError> basketItems, Response response) {
                // Hand the database work to the database thread.
                new DatabaseQueryRunnable(getErrorEvent()) {
                    @Override
                    public void safeRun() throws java.sql.SQLException, ContextService.ServiceMissingException {

                        // Progress is closed before the table work, so any SQLException thrown
                        // afterwards still leaves the progress event stopped.
                        sBasketFetchStateProcess.stopFetchingEvent(eventId);

                        // Empty the basket table.
                        BasketItem.clearTable();

                        // Write the basket items to the database.
                        List<BasketItem> coercedList = new ArrayList<>();
                        // Each PaymentBasketItemOrError is stored as it is and also collected as a
                        // BasketItem, since it can be added to a List<BasketItem>; order follows
                        // the server's list.
                        for (PaymentBasketItemOrError paymentBasketItem : basketItems) {
                            paymentBasketItem.createOrUpdate();
                            coercedList.add(paymentBasketItem);
                        }

                        // ContextService's basket is reset from the same list that the success
                        // event carries, so both agree.
                        ContextService.resetProductsInCart(coercedList);

                        // Issue response to registered listeners.
                        EventBus.getDefault().post(new FetchBasketSuccessEvent(coercedList));
                    }
                };
            }

            @Override
            protected void onError(String errorMessage) {
                // Closes progress on failure as well, and then defers to the base error handling
                // that reports the FetchBasketErrorEvent given to the constructor.
                sBasketFetchStateProcess.stopFetchingEvent(eventId);
                super.onError(errorMessage);
            }
        };
        callbackRunnable.setAnalyticsName("/api/v1.0/pluspay/cart/self/items (GET)");
        callbackRunnable.setLogging("fetchBasket()");

        // Queue the request to the server service thread.
        ContextService.getServerQueryHandler().post(callbackRunnable);
    }

    /**
     * The checks run in this order. A null basket always leads to an add, even when quantity is 0.
     * Zero with an existing item leads to a delete, and any other quantity, including a negative
     * one, leads to an edit. Example: basket present and quantity 2 goes to editProductInBasket.
     */
    public static void setProductQuantityInBasket(int quantity, String productId, BasketItem basket, String childId, String optionId, float pricePerItem, String trackableId) {
        if (basket == null) {
            addProductToBasket(quantity, productId, childId, optionId, pricePerItem, trackableId);
        } else if (quantity == 0) {
            removeProductFromBasket(basket, trackableId);
        } else {
            editProductInBasket(basket, productId, quantity, childId, optionId, pricePerItem, trackableId);
        }
    }

    private static void addProductToBasket(final int quantity, final String product, final String childId, final String optionId, final float pricePerItem, final String trackableId) {
        // setTrackableId's result is cast back to ErrorEvent for the constructor, so a failure
        // carries the same trackableId as the success event would.
        CallbackRunnable<PaymentBasketItemOrError> callbackRunnable = new CallbackRunnable<PaymentBasketItemOrError>((ErrorEvent) new SetProductQuantityInBasketErrorEvent().setTrackableId(trackableId)) {
            public int eventId;

            @Override
            public void onRequestReady(String sid, PMService service, PMService loggingService) {

                // Uses the same shared tracker as fetchBasket, so an add shows up as basket
                // activity in progress.
                eventId = sBasketFetchStateProcess.startFetchingEvent();

                // Call the web service method that corresponds to this interface.
                service.addToBasket(new PostBasketItemBody(
                        sid,
                        product,
                        quantity,
                        childId,
                        optionId,
                        quantity * (pricePerItem * 100.0F) / 100.0F
                ), this);
            }

            @Override
            public void onSuccessfulResponse(final PaymentBasketItemOrError paymentBasketItem, Response response) {
                // Hand the database work to the database thread.
                new DatabaseQueryRunnable(getErrorEvent()) {
                    @Override
                    public void safeRun() throws java.sql.SQLException, ContextService.ServiceMissingException {
                        sBasketFetchStateProcess.stopFetchingEvent(eventId);

                        // Update the local database.
                        paymentBasketItem.createOrUpdate();
                        // The stored row and ContextService are both updated from the server's
                        // returned item, not from the values that were sent.
                        ContextService.updateBasketItem(paymentBasketItem);

                        SetProductQuantityInBasketSuccessEvent setProductQuantityInBasketSuccessEvent = new SetProductQuantityInBasketSuccessEvent();
                        setProductQuantityInBasketSuccessEvent.setTrackableId(trackableId);
                        setProductQuantityInBasketSuccessEvent.setBasketItem(paymentBasketItem);
                        // Only the added flag is set, so listeners can tell this result from an
                        // edit or a remove.
                        setProductQuantityInBasketSuccessEvent.setAdded(true);

                        // Inform listeners.
                        EventBus.getDefault().post(new SingleBasketItemChangedEvent());
                        // SingleBasketItemChangedEvent is posted before the detailed success
                        // event, so general basket listeners hear first.
                        EventBus.getDefault().post(setProductQuantityInBasketSuccessEvent);
                    }
                };
            }

            @Override
            protected void onError(String errorMessage) {
                // Without this stop, a failed add would leave its progress event open.
                sBasketFetchStateProcess.stopFetchingEvent(eventId);
                super.onError(errorMessage);
            }
        };

        callbackRunnable.setAnalyticsName("/api/v1.0/pluspay/cart/self/items (POST)");
        callbackRunnable.setLogging("addProductToBasket()");

        // Queue this request to the server service.
        ContextService.getServerQueryHandler().post(callbackRunnable);
    }

    /**
     * The request is made against the server id of the existing item, while product, options and
     * price are sent again in the body.
     */
    private static void editProductInBasket(final BasketItem basketItem, final String product, final int newQuantity, final String childId, final String optionId, final float pricePerItem, final String trackableId) {
        CallbackRunnable<PaymentBasketItemOrError> callbackRunnable = new CallbackRunnable<PaymentBasketItemOrError>((ErrorEvent) new SetProductQuantityInBasketErrorEvent().setTrackableId(trackableId)) {
            public int eventId;

            @Override
            public void onRequestReady(String sid, PMService service, PMService loggingService) {

                eventId = sBasketFetchStateProcess.startFetchingEvent();

                // Call the web service method that corresponds to this interface.
                service.editBasketItem(
                        basketItem.getId(),
                        new PostBasketItemBody(
                                sid,
                                product,
                                newQuantity,
                                childId,
                                optionId,
                                pricePerItem * 100.0F * Math.abs(newQuantity) / 100.0F
                        ), this);
            }

            @Override
            public void onSuccessfulResponse(final PaymentBasketItemOrError paymentBasketItem, Response response) {
                // Hand the database work to the database thread.
                new DatabaseQueryRunnable(getErrorEvent()) {
                    @Override
                    public void safeRun() throws java.sql.SQLException, ContextService.ServiceMissingException {

                        sBasketFetchStateProcess.stopFetchingEvent(eventId);

                        // Update the local database.
                        paymentBasketItem.createOrUpdate();
                        ContextService.updateBasketItem(paymentBasketItem);

                        SetProductQuantityInBasketSuccessEvent setProductQuantityInBasketSuccessEvent = new SetProductQuantityInBasketSuccessEvent();
                        setProductQuantityInBasketSuccessEvent.setTrackableId(trackableId);
                        setProductQuantityInBasketSuccessEvent.setBasketItem(paymentBasketItem);
                        // Only the changed flag is set for an edit.
                        setProductQuantityInBasketSuccessEvent.setChanged(true);

                        // Inform listeners.
                        EventBus.getDefault().post(new SingleBasketItemChangedEvent());
                        EventBus.getDefault().post(setProductQuantityInBasketSuccessEvent);
                    }
                };
            }

            @Override
            protected void onError(String errorMessage) {
                sBasketFetchStateProcess.stopFetchingEvent(eventId);
                super.onError(errorMessage);
            }
        };

        callbackRunnable.setAnalyticsName("/api/v1.0/pluspay/cart/self/items/{id} (PUT)");
        callbackRunnable.setLogging("editProductInBasket()");

        // Queue this request to the server service.
        ContextService.getServerQueryHandler().post(callbackRunnable);
    }

    /**
     * Needs only the item's id and the session id, because the server is told to delete by id.
     */
    private static void removeProductFromBasket(final BasketItem basketItem, final String trackableId) {
        CallbackRunnable<PaymentBasketItemOrError> callbackRunnable = new CallbackRunnable<PaymentBasketItemOrError>((ErrorEvent) new SetProductQuantityInBasketErrorEvent().setTrackableId(trackableId)) {
            public int eventId;

            @Override
            public void onRequestReady(String sid, PMService service, PMService loggingService) {

                eventId = sBasketFetchStateProcess.startFetchingEvent();

                // Call the web service method that corresponds to this interface.
                service.deleteFromBasket(basketItem.getId(), sid, this);
            }

            @Override
            public void onSuccessfulResponse(PaymentBasketItemOrError paymentBasketItemOrError, Response response) {
                // The reply body is ignored: both a body and an empty reply take the same local
                // delete path through onEmptyResponse.
                onEmptyResponse(response.getStatus());
            }

            @Override
            public void onEmptyResponse(int statusCode) {
                // Hand the database work to the database thread.
                new DatabaseQueryRunnable(getErrorEvent()) {
                    @Override
                    public void safeRun() throws java.sql.SQLException, ContextService.ServiceMissingException {

                        // Closes the progress event whether the reply came with or without a body,
                        // since both paths arrive here.
                        sBasketFetchStateProcess.stopFetchingEvent(eventId);

                        // Update the local database.
                        ContextService.getPaymentsBasketItemDao().deleteById(basketItem.getId());
                        ContextService.removeBasketItem(basketItem);
                        EventBus.getDefault().post(new SingleBasketItemChangedEvent());

                        // This success event has no basketItem set; only trackableId and the
                        // removed flag tell listeners what happened.
                        SetProductQuantityInBasketSuccessEvent setProductQuantityInBasketSuccessEvent = new SetProductQuantityInBasketSuccessEvent();
                        setProductQuantityInBasketSuccessEvent.setTrackableId(trackableId);
                        setProductQuantityInBasketSuccessEvent.setRemoved(true);

                        // Inform listeners.
                        EventBus.getDefault().post(setProductQuantityInBasketSuccessEvent);
                    }
                };
            }

            @Override
            protected void onError(String errorMessage) {
                sBasketFetchStateProcess.stopFetchingEvent(eventId);
                super.onError(errorMessage);
            }
        };

        callbackRunnable.setAnalyticsName("/api/v1.0/pluspay/cart/self/items/{id} (DELETE)");
        callbackRunnable.setLogging("removeProductFromBasket()");

        // Queue this request to the server service.
        ContextService.getServerQueryHandler().post(callbackRunnable);
    }

    public static class SetProductQuantityInBasketErrorEvent extends ErrorEvent {
    }

    /**
     * Lombok generates the accessors used above. callSuper makes equality also compare
     * TrackableEvent's fields. Each success path sets exactly one of the three flags.
     */
    @Data
    @EqualsAndHashCode(callSuper = true)
    public static class SetProductQuantityInBasketSuccessEvent extends TrackableEvent {
        /**
         * Null for removals, since the remove path never sets it.
         */
        BasketItem basketItem;
        boolean added;
        boolean changed;
        boolean removed;
    }

    /**
     * Carries the list built during a fetch, in the server's order; it is empty when the server
     * returns no items.
     */
    @Data
    public static class FetchBasketSuccessEvent {

        List<BasketItem> basketItems;

        public FetchBasketSuccessEvent(List<BasketItem> basketItems) {
            this.basketItems = basketItems;
        }
    }

    public static class FetchBasketErrorEvent extends ErrorEvent {
    }

    /**
     * Overrides getInstance so the progress events this tracker creates are of the basket-specific
     * type, which lets listeners subscribe to basket progress by class.
     */
    public static class FetchBasketStateProcess extends FetchStateProcess<FetchBasketStateChangeEvent> {

        @Override
        public FetchBasketStateChangeEvent getInstance(boolean isInProgress) {
            return new FetchBasketStateChangeEvent(isInProgress);
        }
    }

    /**
     * Only passes isInProgress to the base event; its distinct type is what separates it from
     * other fetch-state events.
     */
    public static class FetchBasketStateChangeEvent extends FetchStateProcess.FetchStateProcessEvent {

        public FetchBasketStateChangeEvent(boolean isInProgress) {
            super(isInProgress);
        }
    }

    /**
     * Has no fields; it is posted after any single add, edit or remove, before the matching
     * success event.
     */
    public static class SingleBasketItemChangedEvent {
    }
}
