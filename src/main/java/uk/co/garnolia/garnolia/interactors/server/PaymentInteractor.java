/*
 * Drives each payment route for the cart against the server: listing payment methods, listing
 * saved cards, paying by saved card, new card, PayPoint PayCash, PayPal or a zero-value checkout,
 * and polling a PayPal transaction. Every public method builds a CallbackRunnable and posts it to
 * ContextService's server query handler. That runnable's onRequestReady issues one service call,
 * and its onSuccessfulResponse either posts a result event on the default EventBus or starts the
 * next request. The new-card route chains three runnables, while the cash and zero-value routes
 * hand the returned order id to OrderInteractor and wait on the bus for its result. Results are
 * matched to callers through a trackableId copied onto both success and error events, and most
 * success events are posted sticky so a subscriber that registers late still receives them.
 */
package uk.co.garnolia.garnolia.interactors.server;

import de.greenrobot.event.EventBus;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import retrofit.client.Response;

import uk.co.garnolia.garnolia.data.api.PMService;
import uk.co.garnolia.garnolia.data.api.PayPointService;
import uk.co.garnolia.garnolia.data.api.bodys.payments.GiftAid;
import uk.co.garnolia.garnolia.data.api.bodys.payments.PayPalPollResponse;
import uk.co.garnolia.garnolia.data.api.bodys.payments.PayPointDetails;
import uk.co.garnolia.garnolia.data.api.bodys.payments.PaymentConsentAndGiftAid;
import uk.co.garnolia.garnolia.data.api.bodys.payments.PaymentMethodResponse;
import uk.co.garnolia.garnolia.data.api.bodys.payments.PaymentPayPalPayCashResponse;
import uk.co.garnolia.garnolia.data.api.bodys.payments.PaymentSavedCardRequest;
import uk.co.garnolia.garnolia.data.api.bodys.payments.PaymentSessionTokenResponse;
import uk.co.garnolia.garnolia.data.api.bodys.payments.PaymentsCreateNewCardRequest;
import uk.co.garnolia.garnolia.data.api.bodys.payments.PaymentsCreateNewCardResponse;
import uk.co.garnolia.garnolia.data.api.bodys.payments.PaymentsNewCardRequest;
import uk.co.garnolia.garnolia.data.api.bodys.payments.PaymentsSavedCardResponse;
import uk.co.garnolia.garnolia.data.orm.models.payments.Order;
import uk.co.garnolia.garnolia.interactors.common.CallbackRunnable;
import uk.co.garnolia.garnolia.interactors.common.DatabaseQueryRunnable;
import uk.co.garnolia.garnolia.interactors.common.ErrorEvent;
import uk.co.garnolia.garnolia.interactors.common.SelfUnregisteringReceiver;
import uk.co.garnolia.garnolia.interactors.common.TrackableEvent;
import uk.co.garnolia.garnolia.service.ContextService;
import uk.co.garnolia.garnolia.utils.network.NetworkUtils;

/**
 * Handles the payment steps of an order.
 */
public class PaymentInteractor {

    /**
     * Fetches the available payment methods from the server.
     */
    public static void fetchPaymentMethods() {

        // A plain ErrorEvent, with no subclass and no trackableId, is this request's failure
        // event, so a listener cannot tie it to this call by its type.
        CallbackRunnable<ArrayList<PaymentMethodResponse>> runnable =
                new CallbackRunnable<ArrayList<PaymentMethodResponse>>(new ErrorEvent()) {
                    @Override
                    public void onRequestReady(String sid, PMService service, PMService loggingService) {
                        // The runnable itself is handed over as the callback, which is how the
                        // list arrives in onSuccessfulResponse below.
                        service.fetchPaymentMethods(sid, this);
                    }

                    @Override
                    public void onSuccessfulResponse(ArrayList<PaymentMethodResponse> paymentMethodResponses, Response response) {

                        // Posted with post rather than postSticky, so only subscribers registered
                        // at this moment receive the list; one that registers later gets nothing.
                        EventBus.getDefault().post(new FetchPaymentMethodsSuccessEvent(paymentMethodResponses));

                    }
                };

        // Both labels are set before the runnable is posted, so they are in place whenever the
        // handler runs it.
        runnable.setAnalyticsName("/api/v1.0/pluspay/cart/self/payment_methods");
        runnable.setLogging("fetchPaymentMethods()");

        ContextService.getServerQueryHandler().post(runnable);
    }


    /**
     * Fetching cards takes two requests. This one asks the server for a PayPoint session token,
     * and only after it succeeds does fetchSavedCards request the card list. A failure at either
     * step is reported as FetchPaymentCardErrorEvent.
     */
    public static void fetchPaymentCards() {
        CallbackRunnable<PaymentSessionTokenResponse> runnable = new CallbackRunnable<PaymentSessionTokenResponse>
                (new FetchPaymentCardErrorEvent()) {
            @Override
            public void onRequestReady(String sid, PMService service, PMService loggingService) {
                service.getPaymentSession(sid, this);
            }

            @Override
            public void onSuccessfulResponse(PaymentSessionTokenResponse paymentSessionTokenResponse, Response response) {
                // The token response body is not read here; success of the first request simply
                // triggers the second.
                fetchSavedCards();
            }
        };


        runnable.setAnalyticsName("/api/v1.0/pluspay/gateway/paypoint/card/get_session_token");
        runnable.setLogging("fetchPaymentCards()");

        ContextService.getServerQueryHandler().post(runnable);
    }

    /**
     * Second half of fetchPaymentCards, reached from the session token callback once that request
     * has succeeded.
     */
    private static void fetchSavedCards() {

        CallbackRunnable<List<PaymentsSavedCardResponse>> getSavedCardRunnable = new CallbackRunnable<List<PaymentsSavedCardResponse>>(new FetchPaymentCardErrorEvent()) {
            @Override
            public void onRequestReady(String sid, PMService service, PMService loggingService) {
                service.getSavedCards(sid, this);
            }

            @Override
            public void onSuccessfulResponse(List<PaymentsSavedCardResponse> paymentsSavedCardResponse, Response response) {
                // Not sticky and without a trackableId, so only current subscribers get the cards,
                // and they cannot tell which fetch produced them.
                EventBus.getDefault().post(new FetchPaymentCardSuccessEvent(paymentsSavedCardResponse));
            }
        };

        getSavedCardRunnable.setAnalyticsName("/api/v1.0/pluspay/gateway/paypoint/card/cards");
        getSavedCardRunnable.setLogging("getSavedCards()");

        ContextService.getServerQueryHandler().post(getSavedCardRunnable);
    }


    /**
     * Shared failure type for both steps of the saved-card fetch, so a screen listens for one
     * error class whichever step failed.
     */
    public static class FetchPaymentCardErrorEvent extends ErrorEvent {
    }

    @Data
    public static class FetchPaymentCardSuccessEvent {

        List<PaymentsSavedCardResponse> savedCards;

        public FetchPaymentCardSuccessEvent(List<PaymentsSavedCardResponse> savedCards) {
            this.savedCards = savedCards;
        }
    }

    @Data
    public static class FetchPaymentMethodsSuccessEvent {

        ArrayList<PaymentMethodResponse> paymentMethods;

        public FetchPaymentMethodsSuccessEvent(ArrayList<PaymentMethodResponse> paymentMethods) {
            this.paymentMethods = paymentMethods;
        }
    }

    /**
     * Pays with a saved card.
     *
     * @param savedCard             card previously fetched from the server.
     * @param cv2                   security code for this card
     * @param consentAndGiftAid     user consent object with gift info
     * @param trackableId           to link the result to this specific call
     */
    public static void payWithSavedCard(final PaymentsSavedCardResponse savedCard,
                                        final String cv2,
                                        final PaymentConsentAndGiftAid consentAndGiftAid,
                                        final String trackableId) {

        // The result of setTrackableId is cast back to ErrorEvent, so the error event handed to
        // the runnable already carries the caller's id and a failed request reaches the caller as
        // a tagged PayWithSavedCardErrorEvent.
        CallbackRunnable<Order> runnable = new CallbackRunnable<Order>((ErrorEvent) new PayWithSavedCardErrorEvent().setTrackableId(trackableId)) {
            @Override
            public void onRequestReady(String sid, PMService service, PMService loggingService) {

                // Only the card token from the saved card is sent, together with the freshly
                // entered cv2 and the consent object; the session id sid goes inside the request
                // body rather than as a separate argument.
                service.payWithSavedCard(new PaymentSavedCardRequest
                                (
                                        sid,
                                        savedCard.getCard().getCardToken(),
                                        cv2,
                                        consentAndGiftAid
                                ),
                        this);
            }

            @Override
            public void onSuccessfulResponse(final Order order, Response response) {
                // The storage work is built with the same tagged error event through
                // getErrorEvent(), so the purchase request and the order storage share one failure
                // event.
                new DatabaseQueryRunnable(getErrorEvent()) {
                    @Override
                    public void safeRun() throws SQLException, ContextService.ServiceMissingException {

                        // A refresh of payment products is started before the order is saved and
                        // before the success event goes out.
                        ProductsInteractor.fetchPaymentProductsFromServer();

                        // Saving comes before posting, so a subscriber that reads the order from
                        // the database when the success event arrives finds it stored.
                        order.createOrUpdate();

                        PayWithSavedCardSuccessEvent event = new PayWithSavedCardSuccessEvent(order);

                        event.setTrackableId(trackableId);

                        // Posted sticky so a screen that subscribes after the payment completes
                        // still receives the result and can check its trackableId.
                        EventBus.getDefault().postSticky(event);
                    }
                };
            }
        };

        runnable.setAnalyticsName("/api/v1.0/pluspay/gateway/paypoint/card/purchase/saved_card");
        runnable.setLogging("payWithSavedCard()");

        ContextService.getServerQueryHandler().post(runnable);
    }


    /**
     * Paying with a new card takes three requests in order. This one fetches PayPoint details from
     * the server, then payWithNewCardExternal exchanges pan and cv2 for a card token at PayPoint,
     * and payWithNewCardInternal sends that token with the other card fields to the server to
     * complete the purchase. Each stage builds its own PayWithNewCardErrorEvent tagged with the
     * same trackableId, so the caller sees one error type whichever stage fails.
     */
    public static void payWithNewCard(final String pan,
                                      final String cv2,
                                      final String cardName,
                                      final String expiryDate,
                                      final boolean storeCard,
                                      final String trackableId,
                                      final PaymentConsentAndGiftAid consentAndGiftAid) {

        CallbackRunnable<PayPointDetails> runnable =
                new CallbackRunnable<PayPointDetails>((ErrorEvent) new PayWithNewCardErrorEvent().setTrackableId(trackableId)) {
                    @Override
                    public void onRequestReady(String sid, PMService service, PMService loggingService) {
                        service.getPaypointDetails(sid,this);
                    }

                    @Override
                    public void onSuccessfulResponse(PayPointDetails payPointDetails, Response response) {
                        // A successful call with an empty body is treated as a failure, because
                        // the next stage needs the PayPoint URL and publishable id taken from
                        // these details.
                        if(payPointDetails == null) {
                            fireError("Server didn't respond");
                        } else {
                            payWithNewCardExternal(payPointDetails,
                                    pan,
                                    cv2,
                                    cardName,
                                    expiryDate,
                                    storeCard,
                                    trackableId,
                                    consentAndGiftAid);
                        }
                    }
                };

        runnable.setAnalyticsName("/api/v1.0/pluspay/gateway/paypoint/card/purchase/saved_card");
        runnable.setLogging("payWithNewCard().API");



        ContextService.getServerQueryHandler().post(runnable);
    }

    /**
     * Middle stage of the new-card route. It talks to PayPoint rather than the app server, and it
     * carries every card field forward so the final stage can build its request.
     */
    private static void payWithNewCardExternal(final PayPointDetails payPointDetails, final String pan,
                                               final String cv2, final String cardName, final String expiryDate,
                                               final boolean storeCard, final String trackableId,
                                               final PaymentConsentAndGiftAid consentAndGiftAid) {
        CallbackRunnable<PaymentsCreateNewCardResponse> fetchCardRunnable =
                new CallbackRunnable<PaymentsCreateNewCardResponse>
                        ((ErrorEvent) new PayWithNewCardErrorEvent().setTrackableId(trackableId)) {
            @Override
            public void onRequestReady(String sid, PMService service, PMService loggingService) {
                try {
                    // The PayPoint client is built per call against the API URL the server
                    // returned, so the card number goes to that URL and not through the service
                    // passed into onRequestReady.
                    PayPointService payPointService = NetworkUtils.getPayPointService
                            (ContextService.getInstance(), payPointDetails.getPaypointApiUrl());

                    // The request carries the publishable id from the server details plus the raw
                    // pan and cv2; the card name and expiry are held back for the final stage.
                    PaymentsCreateNewCardRequest request = new PaymentsCreateNewCardRequest
                            (payPointDetails.getPublishableId(), pan, cv2);

                    payPointService.fetchCardToken(request, this);

                } catch (ContextService.ServiceMissingException e) {
                    // When ContextService has no instance, no token request is sent, and the
                    // tagged PayWithNewCardErrorEvent is fired with the exception message instead.
                    e.printStackTrace();
                    fireError(e.getMessage());
                }
            }

            @Override
            public void onSuccessfulResponse(PaymentsCreateNewCardResponse newCardResponse, Response response) {
                // Only the PayPoint token moves forward in place of the card number; pan is not
                // passed on, while cv2 is sent again alongside the token.
                payWithNewCardInternal(newCardResponse, cardName, cv2, expiryDate, storeCard, trackableId,
                        consentAndGiftAid);
            }
        };

        fetchCardRunnable.setAnalyticsName("/api/v1.0/pluspay/gateway/paypoint/card/purchase/saved_card");
        fetchCardRunnable.setLogging("payWithNewCard().External");

        ContextService.getServerQueryHandler().post(fetchCardRunnable);
    }

    /**
     * Final stage of the new-card route. It has no pan parameter and identifies the card to the
     * server by the PayPoint token plus name, cv2 and expiry.
     */
    private static void payWithNewCardInternal(final PaymentsCreateNewCardResponse newCardResponse,
                                               final String cardName,
                                               final String cv2,
                                               final String expiryDate,
                                               final boolean storeCard,
                                               final String trackableId,
                                               final PaymentConsentAndGiftAid consentAndGiftAid) {
        CallbackRunnable<Order> runnable = new CallbackRunnable<Order>((ErrorEvent) new PayWithNewCardErrorEvent().setTrackableId(trackableId)) {
            @Override
            public void onRequestReady(String sid, PMService service, PMService loggingService) {

                // storeCard and the consent object travel in the same request body as the token.
                service.payWithNewCard(new PaymentsNewCardRequest
                                (
                                        sid,
                                        newCardResponse.getToken(),
                                        cardName,
                                        cv2,
                                        expiryDate,
                                        storeCard,
                                        consentAndGiftAid
                                ),
                        this);
            }

            @Override
            public void onSuccessfulResponse(final Order order, Response response) {
                // This follows the same sequence as the saved-card route: refresh payment
                // products, save the order, then post a sticky PayWithNewCardSuccessEvent tagged
                // with trackableId.
                new DatabaseQueryRunnable(getErrorEvent()) {
                    @Override
                    public void safeRun() throws SQLException, ContextService.ServiceMissingException {

                        ProductsInteractor.fetchPaymentProductsFromServer();

                        order.createOrUpdate();

                        PayWithNewCardSuccessEvent event = new PayWithNewCardSuccessEvent(order);

                        event.setTrackableId(trackableId);

                        EventBus.getDefault().postSticky(event);
                    }
                };
            }
        };

        runnable.setAnalyticsName("/cardlock/createToken");
        runnable.setLogging("payWithNewCard().Internal");

        ContextService.getServerQueryHandler().post(runnable);

    }

    /**
     * Pays for the cart using a PayPoint PayCash barcode,
     * then fetches the order and the payment products from the server when successful.
     *
     * @param parentalConsent true when the user has given permission to make this order
     * @param giftAid         gift aid information if donation was made.
     * @param trackableId id the event will be fired with
     */
    public static void payWithCash(boolean parentalConsent, GiftAid giftAid, final String trackableId) {

        // The checkout response is used here only for its order id. The order itself is fetched
        // afterwards through OrderInteractor.
        CallbackRunnable<PaymentPayPalPayCashResponse> runnable = new CallbackRunnable<PaymentPayPalPayCashResponse>((ErrorEvent) new PayWithCashErrorEvent().setTrackableId(trackableId)) {
            @Override
            public void onRequestReady(String sid, PMService service, PMService loggingService) {
                // The payment method string PAYPOINT_PAYCASH selects the cash route on the shared
                // checkout request.
                service.payWithPayCash(new PaymentConsentAndGiftAid(sid,"PAYPOINT_PAYCASH", parentalConsent, giftAid), this);
            }

            @Override
            public void onSuccessfulResponse(PaymentPayPalPayCashResponse paymentPayCashResponse, Response response) {

                //register to fetch the order after payment
                EventBus.getDefault().register(new SelfUnregisteringReceiver<OrderInteractor.FetchOrderAfterSuccessfulPaymentSuccessEvent, OrderInteractor.FetchOrderAfterSuccessfulPaymentErrorEvent>(trackableId) {

                    // Runs when OrderInteractor reports the fetched order to this receiver, which
                    // was built with trackableId. The order passed on comes from that fetch, not
                    // from the checkout response.
                    @Override
                    protected void onSuccess(OrderInteractor.FetchOrderAfterSuccessfulPaymentSuccessEvent event) {

                        //fetch payment products from the server.
                        ProductsInteractor.fetchPaymentProductsFromServer();

                        PayWithCashSuccessEvent successEvent = new PayWithCashSuccessEvent(event.getOrder());

                        successEvent.setTrackableId(trackableId);

                        // Sticky like the other payment results, tagged so the caller can match it
                        // to its own call.
                        EventBus.getDefault().postSticky(successEvent);
                    }

                    @Override
                    protected void onError(OrderInteractor.FetchOrderAfterSuccessfulPaymentErrorEvent event) {
                        // The order-fetch error message is handed to fireError, so a checkout
                        // whose order cannot be fetched still ends in an error.
                        String error = event.getError();
                        fireError(error);
                    }
                });

                // The receiver is registered before this fetch starts, so its result, posted under
                // the same trackableId, has a listener waiting whenever it arrives.
                OrderInteractor.fetchOrderAfterSuccessfulPayment(paymentPayCashResponse.getOrderId(), trackableId);
            }
        };

        runnable.setAnalyticsName("/api/v1.0/pluspay/cart/self/checkout");
        runnable.setLogging("payWithCash()");

        ContextService.getServerQueryHandler().post(runnable);
    }


    /**
     * Starts a PayPal payment for the cart and posts the checkout response as a sticky event.
     *
     * @param parentalConsent true when the user has given permission to make this order
     * @param giftAid gift aid information if donation was made.
     * @param trackableId to link the result to a specific call
     */
    public static void payByPayPal(final boolean parentalConsent, final GiftAid giftAid, final String trackableId) {
        // Unlike the cash and zero-value routes, no order is fetched here. The checkout response
        // goes straight to the caller, and its transaction id is what pollPayPal later needs.
        CallbackRunnable<PaymentPayPalPayCashResponse> runnable = new CallbackRunnable<PaymentPayPalPayCashResponse>((ErrorEvent) new PayWithPayPalErrorEvent().setTrackableId(trackableId)) {
            @Override
            public void onRequestReady(String sid, PMService service, PMService loggingService) {
                // PAYPAL_EXPRESS is the payment method string that picks the PayPal route on the
                // shared checkout request.
                service.payWithPayPal(new PaymentConsentAndGiftAid(sid,"PAYPAL_EXPRESS", parentalConsent, giftAid), this);
            }

            @Override
            public void onSuccessfulResponse(PaymentPayPalPayCashResponse paymentPayPalResponse, Response response) {


                PayWithPayPalSuccessEvent successEvent = new PayWithPayPalSuccessEvent(paymentPayPalResponse);

                successEvent.setTrackableId(trackableId);

                EventBus.getDefault().postSticky(successEvent);
            }
        };

        runnable.setAnalyticsName("/api/v1.0/pluspay/cart/self/checkout");
        runnable.setLogging("payByPayPal()");

        ContextService.getServerQueryHandler().post(runnable);

    }

    /**
     * Checks out with the payment method string ZERO_VALUE. On success it fetches the order by id
     * through OrderInteractor, then posts PayForZeroValueSuccessEvent or reports an error, both
     * under trackableId.
     */
    public static void payZeroValueItem(final boolean parentalConsent, final GiftAid giftAid, final String trackableId) {
        CallbackRunnable<PaymentPayPalPayCashResponse> runnable = new CallbackRunnable<PaymentPayPalPayCashResponse>((ErrorEvent) new PayForZeroValueErrorEvent().setTrackableId(trackableId)) {
            @Override
            public void onRequestReady(String sid, PMService service, PMService loggingService) {
                // This uses the same payWithPayPal service call as payByPayPal; only the method
                // string differs.
                service.payWithPayPal(new PaymentConsentAndGiftAid(sid,"ZERO_VALUE", parentalConsent, giftAid), this);
            }

            @Override
            public void onSuccessfulResponse(final PaymentPayPalPayCashResponse paymentPayPalResponse, Response response) {

                // An anonymous subscriber is registered here. EventBus finds its public onEvent
                // methods by parameter type, and the subscriber stays registered until an order
                // event with this trackableId arrives.
                EventBus.getDefault().register(new Object() {

                    public void onEvent(OrderInteractor.FetchOrderAfterSuccessfulPaymentSuccessEvent event) {
                        // Order events from other calls share this type, so the id is compared
                        // first and non-matching events are ignored while the subscriber stays
                        // registered.
                        if(event.getTrackableId().equals(trackableId)) {

                            // Unregistering before posting means this subscriber receives no
                            // further order events once its own result has arrived.
                            EventBus.getDefault().unregister(this);

                            PayForZeroValueSuccessEvent successEvent = new PayForZeroValueSuccessEvent(event.getOrder());

                            successEvent.setTrackableId(trackableId);

                            EventBus.getDefault().postSticky(successEvent);

                        }
                    }

                    public void onEvent(OrderInteractor.FetchOrderAfterSuccessfulPaymentErrorEvent event) {
                        if(event.getTrackableId().equals(trackableId)) {

                            EventBus.getDefault().unregister(this);
                            String error = event.getError();
                            // Inside this plain Object, fireError resolves to the enclosing
                            // CallbackRunnable, so the failure is reported through the tagged
                            // PayForZeroValueErrorEvent.
                            fireError(error);

                        }
                    }
                });

                // The subscriber above is registered before the fetch begins, so the matching
                // result finds it waiting.
                OrderInteractor.fetchOrderAfterSuccessfulPayment(paymentPayPalResponse.getOrderId(), trackableId);
            }
        };

        runnable.setAnalyticsName("/api/v1.0/pluspay/cart/self/checkout");
        runnable.setLogging("payForZeroValue()");

        ContextService.getServerQueryHandler().post(runnable);

    }

    /**
     * Asks the server once for the status of one PayPal transaction, found by the transaction id
     * in an earlier checkout response, and posts the reply as a sticky PollPayPalResponseEvent.
     * Repeating the poll is up to the caller. Unlike the other entry points this is an instance
     * method, so it is called on a PaymentInteractor object.
     */
    public void pollPayPal(final PaymentPayPalPayCashResponse response, final String trackableId) {
        CallbackRunnable<PayPalPollResponse> runnableCheck = new CallbackRunnable<PayPalPollResponse>((ErrorEvent) new PollPayPalErrorEvent().setTrackableId(trackableId)) {
            @Override
            public void onRequestReady(String sid, PMService service, PMService loggingService) {
                // Here response is still the method's PaymentPayPalPayCashResponse; only in
                // onSuccessfulResponse below is that name shadowed by the Retrofit Response.
                service.getPayPalStatus(sid, response.getTransactionId(), this);
            }

            @Override
            public void onSuccessfulResponse(PayPalPollResponse payPalResponse, Response response) {
                PollPayPalResponseEvent event = new PollPayPalResponseEvent(payPalResponse);
                event.setTrackableId(trackableId);
                // Because postSticky keeps only the latest event of a type, each poll replaces the
                // previous status for any subscriber that registers later.
                EventBus.getDefault().postSticky(event);
            }
        };

        // The {id} placeholder is left literal, so every transaction shares one analytics name.
        runnableCheck.setAnalyticsName("/api/v1.0/pluspay/transactions/{id}/status");
        runnableCheck.setLogging("checkingPayPal()");

        ContextService.getServerQueryHandler().post(runnableCheck);
    }

    /**
     * Lombok generates accessors, plus equals and hashCode that include TrackableEvent's state,
     * and adds a no-argument constructor next to the explicit one. The same annotation set is used
     * on each success event below.
     */
    @Data
    @EqualsAndHashCode(callSuper = true)
    @NoArgsConstructor
    public static class PollPayPalResponseEvent extends TrackableEvent {
        PayPalPollResponse payPalResponse;

        public PollPayPalResponseEvent(PayPalPollResponse payPalResponse) {
            this.payPalResponse = payPalResponse;
        }
    }

    /**
     * The error events add nothing to ErrorEvent; each exists so a subscriber can tell which route
     * failed by type alone.
     */
    public static class PollPayPalErrorEvent extends ErrorEvent {
    }

    /**
     * Posted by payZeroValueItem with the order fetched after checkout; this class does not save
     * that order itself.
     */
    @Data
    @EqualsAndHashCode(callSuper = true)
    @NoArgsConstructor
    public static class PayForZeroValueSuccessEvent extends TrackableEvent {
        private Order order;

        public PayForZeroValueSuccessEvent(Order order) {
            this.order = order;
        }
    }

    public static class PayForZeroValueErrorEvent extends ErrorEvent {
    }

    /**
     * Holds the raw checkout response rather than an order, since the PayPal route fetches no
     * order.
     */
    @Data
    @EqualsAndHashCode(callSuper = true)
    @NoArgsConstructor
    public static class PayWithPayPalSuccessEvent extends TrackableEvent {
        private PaymentPayPalPayCashResponse paymentPayPalResponse;

        public PayWithPayPalSuccessEvent(PaymentPayPalPayCashResponse paymentPayPalResponse) {
            this.paymentPayPalResponse = paymentPayPalResponse;
        }
    }

    public static class PayWithPayPalErrorEvent extends ErrorEvent {
    }

    /**
     * Posted by payWithCash once OrderInteractor has fetched the order; as with the zero-value
     * route, the order is not saved here.
     */
    @Data
    @EqualsAndHashCode(callSuper = true)
    @NoArgsConstructor
    public static class PayWithCashSuccessEvent extends TrackableEvent {
        private Order order;

        public PayWithCashSuccessEvent(Order order) {
            this.order = order;
        }
    }

    public static class PayWithCashErrorEvent extends ErrorEvent {
    }

    /**
     * Posted only from payWithNewCardInternal, after the order has been saved.
     */
    @Data
    @EqualsAndHashCode(callSuper = true)
    @NoArgsConstructor
    public static class PayWithNewCardSuccessEvent extends TrackableEvent {
        private Order order;

        public PayWithNewCardSuccessEvent(Order order) {
            this.order = order;
        }
    }

    public static class PayWithNewCardErrorEvent extends ErrorEvent {
    }

    /**
     * Posted only from payWithSavedCard, after the order has been saved.
     */
    @Data
    @EqualsAndHashCode(callSuper = true)
    @NoArgsConstructor
    public static class PayWithSavedCardSuccessEvent extends TrackableEvent {
        private Order order;

        public PayWithSavedCardSuccessEvent(Order order) {
            this.order = order;
        }
    }

    public static class PayWithSavedCardErrorEvent extends ErrorEvent {
    }

}
