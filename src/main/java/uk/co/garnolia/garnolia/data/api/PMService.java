/*
 * Declares the server calls as Retrofit 1 methods: one path constant per call, then a void method
 * per call that takes a request body or query and path values and hands the parsed reply to a
 * Callback. Retrofit builds the implementation from the annotations. Each method returns at once,
 * and the reply or failure arrives later through the Callback. The command-API methods POST
 * request-body objects such as CreateAbsenceRequestBody. The pluspay methods mix GET, POST, PUT
 * and DELETE. Methods are grouped by the interactor named in each section comment.
 */
package uk.co.garnolia.garnolia.data.api;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.DELETE;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Path;
import retrofit.http.Query;

import uk.co.garnolia.garnolia.data.api.bodys.ErrorResponseBody;
import uk.co.garnolia.garnolia.data.api.bodys.payments.PayPalPollResponse;
import uk.co.garnolia.garnolia.data.api.bodys.payments.PayPointDetails;
import uk.co.garnolia.garnolia.data.api.bodys.payments.PaymentBasketItemOrError;
import uk.co.garnolia.garnolia.data.api.bodys.payments.PaymentConsentAndGiftAid;
import uk.co.garnolia.garnolia.data.api.bodys.payments.PaymentMethodResponse;
import uk.co.garnolia.garnolia.data.api.bodys.payments.PaymentPayPalPayCashResponse;
import uk.co.garnolia.garnolia.data.api.bodys.payments.PaymentSavedCardRequest;
import uk.co.garnolia.garnolia.data.api.bodys.payments.PaymentSessionTokenResponse;
import uk.co.garnolia.garnolia.data.api.bodys.payments.PaymentsNewCardRequest;
import uk.co.garnolia.garnolia.data.api.bodys.payments.PaymentsSavedCardResponse;
import uk.co.garnolia.garnolia.data.api.bodys.payments.PostBasketItemBody;
import uk.co.garnolia.garnolia.data.api.bodys.request.ArchiveFeedItemRequestBody;
import uk.co.garnolia.garnolia.data.api.bodys.request.BadgesAndMotdRequestBody;
import uk.co.garnolia.garnolia.data.api.bodys.request.ConnectionAcceptRequestBody;
import uk.co.garnolia.garnolia.data.api.bodys.request.ConnectionRejectRequestBody;
import uk.co.garnolia.garnolia.data.api.bodys.request.ConnectionsRequestBody;
import uk.co.garnolia.garnolia.data.api.bodys.request.CreateAbsenceRequestBody;
import uk.co.garnolia.garnolia.data.api.bodys.request.EmailAppointmentsRequestBody;
import uk.co.garnolia.garnolia.data.api.bodys.request.EventResponseRequestBody;
import uk.co.garnolia.garnolia.data.api.bodys.request.FetchAccountProfileRequestBody;
import uk.co.garnolia.garnolia.data.api.bodys.request.FetchAbsencesRequestBody;
import uk.co.garnolia.garnolia.data.api.bodys.request.FetchEventItemRequestBody;
import uk.co.garnolia.garnolia.data.api.bodys.request.FetchEventRequestBody;
import uk.co.garnolia.garnolia.data.api.bodys.request.FetchFeedItemRequestBody;
import uk.co.garnolia.garnolia.data.api.bodys.request.FetchFeedRequestBody;
import uk.co.garnolia.garnolia.data.api.bodys.request.FetchFormRequestBody;
import uk.co.garnolia.garnolia.data.api.bodys.request.FetchLinkedChildrenRequestBody;
import uk.co.garnolia.garnolia.data.api.bodys.request.FetchNotificationSettingsRequestBody;
import uk.co.garnolia.garnolia.data.api.bodys.request.FetchOrganisationInfoRequestBody;
import uk.co.garnolia.garnolia.data.api.bodys.request.FetchParentsEveningRequestBody;
import uk.co.garnolia.garnolia.data.api.bodys.request.FetchSessionTeacherTimesRequestBody;
import uk.co.garnolia.garnolia.data.api.bodys.request.FetchSessionTeachersRequestBody;
import uk.co.garnolia.garnolia.data.api.bodys.request.FmpEmailRequestBody;
import uk.co.garnolia.garnolia.data.api.bodys.request.LoginRequestBody;
import uk.co.garnolia.garnolia.data.api.bodys.request.PemCallRequestAlternateRequestBody;
import uk.co.garnolia.garnolia.data.api.bodys.request.PasswordUpdateRequestBody;
import uk.co.garnolia.garnolia.data.api.bodys.request.ReadFeedItemRequestBody;
import uk.co.garnolia.garnolia.data.api.bodys.request.SaveFormRequestBody;
import uk.co.garnolia.garnolia.data.api.bodys.request.SaveNotificationSettingsRequestBody;
import uk.co.garnolia.garnolia.data.api.bodys.request.SendFeedbackRequestBody;
import uk.co.garnolia.garnolia.data.api.bodys.request.SetGcmTokenRequestBody;
import uk.co.garnolia.garnolia.data.api.bodys.request.SignoutRequestBody;
import uk.co.garnolia.garnolia.data.api.bodys.request.StarFeedItemRequestBody;
import uk.co.garnolia.garnolia.data.api.bodys.request.UnregisterGCMRequestBody;
import uk.co.garnolia.garnolia.data.api.bodys.request.UpdateAppointmentRequestBody;
import uk.co.garnolia.garnolia.data.api.bodys.request.UserAccountUpdateRequestBody;
import uk.co.garnolia.garnolia.data.api.bodys.request.WaitingListRequestBody;
import uk.co.garnolia.garnolia.data.api.bodys.response.AbstractResponseStandardApi;
import uk.co.garnolia.garnolia.data.api.bodys.response.BadgesAndMotdResponseBody;
import uk.co.garnolia.garnolia.data.api.bodys.response.ConnectionsResponseBody;
import uk.co.garnolia.garnolia.data.api.bodys.response.EventResponseResponseBody;
import uk.co.garnolia.garnolia.data.api.bodys.response.FetchAccountProfileResponseBody;
import uk.co.garnolia.garnolia.data.api.bodys.response.FetchAbsencesResponseBody;
import uk.co.garnolia.garnolia.data.api.bodys.response.FetchEventResponseBody;
import uk.co.garnolia.garnolia.data.api.bodys.response.FetchFeedResponseBody;
import uk.co.garnolia.garnolia.data.api.bodys.response.FetchFormResponseBody;
import uk.co.garnolia.garnolia.data.api.bodys.response.FetchLinkedChildrenResponseBody;
import uk.co.garnolia.garnolia.data.api.bodys.response.FetchNotificationSettingsResponseBody;
import uk.co.garnolia.garnolia.data.api.bodys.response.FetchOrganisationInfoResponseBody;
import uk.co.garnolia.garnolia.data.api.bodys.response.FetchParentsEveningResponseBody;
import uk.co.garnolia.garnolia.data.api.bodys.response.FetchSessionTeacherTimesResponseBody;
import uk.co.garnolia.garnolia.data.api.bodys.response.FetchSessionTeachersResponseBody;
import uk.co.garnolia.garnolia.data.api.bodys.response.FmpEmailResponseBody;
import uk.co.garnolia.garnolia.data.api.bodys.response.LoginResponseBody;
import uk.co.garnolia.garnolia.data.api.bodys.response.SaveFormResponseBody;
import uk.co.garnolia.garnolia.data.api.bodys.response.SendFeedbackResponseBody;
import uk.co.garnolia.garnolia.data.api.bodys.response.UserAccountUpdateResponseBody;
import uk.co.garnolia.garnolia.data.orm.models.payments.BalanceFrequency;
import uk.co.garnolia.garnolia.data.orm.models.payments.BalanceTransaction;
import uk.co.garnolia.garnolia.data.orm.models.payments.Order;
import uk.co.garnolia.garnolia.data.orm.models.payments.Product;
import uk.co.garnolia.garnolia.data.orm.models.payments.ProductFilter;
import uk.co.garnolia.garnolia.data.orm.models.payments.ProductSummaryItem;

/**
 * The school's server. Two families of calls:
 * <ul>
 * <li>the command API: a POST of a {head, body} envelope, the command named in head.command;</li>
 * <li>the pluspay REST API under {@link #API_PLUSPAY}, the sid ("uuid::feed::appSessionKey")
 * in the query string (GET/DELETE) or in the body.</li>
 * </ul>
 * Paths are the analytics names the interactors log.
 */
public interface PMService {

    // Command API
    String API_GUEST_LOGIN = "/api/ApiGuestLogin";
    /**
     * Interface fields are implicitly public static final, so each path is a compile-time constant
     * that the method annotations below are allowed to use.
     */
    String API_GUEST_SEND_PASSWORD_RESET_TOKEN = "/api/GuestSendPasswordResetToken";
    String API_ACCOUNT_SIGN_OUT = "/api/AccountSignOut";
    /**
     * Used by unregisterGCM further down, so the method name and the path name do not match; look
     * a call up by its constant when tracing it.
     */
    String API_REMOVE_APNS_TOKEN = "/api/RemoveApnsToken";
    String API_SET_GCM_TOKEN = "/api/ApiSetGcmToken";
    /**
     * Backs getBadgesAndMotd, another place where the method name and the command in the path
     * differ.
     */
    String API_FETCH_FEED_OVERVIEW = "/api/ApiFetchFeedOverview";
    String API_NOTIFICATION_FETCH_SETTINGS = "/api/ApiNotificationFetchSettings";
    String API_SAVE_NOTIFICATION_SETTINGS = "/api/ApiSaveNotificationSettings";
    String API_FETCH_CONNECTIONS = "/api/ApiFetchConnections";
    // accept and reject log "/api/ApiFetchConnections" (copy-pasted); these follow /api/Api<Command>
    String API_CONFIRM_CONNECTION = "/api/ApiConfirmConnection";
    String API_REJECT_CONNECTION = "/api/ApiRejectConnection";
    String API_FETCH_FEED = "/api/ApiFetchFeed";
    String API_FETCH_FEED_ITEM = "/api/ApiFetchFeedItem";
    String API_STAR_FEED_ITEM = "/api/ApiStarFeedItem";
    String API_ARCHIVE_FEED_ITEM = "/api/ApiArchiveFeedItem";
    String API_READ_FEED_ITEM = "/api/ApiReadFeedItem";
    String API_FETCH_LINKED_CHILDREN = "/api/ApiFetchLinkedChildren";
    String API_FETCH_ABSENCE_REQUESTS = "/api/ApiFetchAbsenceRequests";
    String API_CREATE_ABSENCE = "/api/ApiCreateAbsence";
    String API_FORMS_SAVE_RESPONSE = "/api/ApiFormsSaveResponse";
    String API_FORMS_FETCH_SENT_ITEM = "/api/ApiFormsFetchSentItem";
    String API_FORMS_FETCH_RESPONSE = "/api/ApiFormsFetchResponse";
    String API_FETCH_EVENT_ITEM = "/api/ApiFetchEventItem";
    String API_FETCH_EVENTS = "/api/ApiFetchEvents";
    String API_EVENT_RESPOND = "/api/ApiEventRespond";
    String API_FETCH_PARENTS_EVENING = "/api/ApiFetchParentsEvening";
    String API_FETCH_SESSION_TEACHERS = "/api/ApiFetchSessionTeachers";
    String API_FETCH_SESSION_TEACHER_TIMES = "/api/ApiFetchSessionTeacherTimes";
    String API_UPDATE_PARENT_AVAILABILITY = "/api/ApiUpdateParentAvailability";
    String API_FETCH_ORGANISATION_INFO = "/api/ApiFetchOrganisationInfo";
    String API_PARENTS_EVENING_CALL_REQUEST = "/api/ApiParentsEveningCallRequest";
    String API_EMAIL_PARENTS_EVENING_APPOINTMENTS = "/api/ApiEmailParentsEveningAppointments";
    String API_ACCOUNT_PROFILE = "/api/ApiAccountProfile";
    String API_SAVE_ACCOUNT = "/api/ApiSaveAccount";
    String API_CREATE_FEEDBACK = "/api/ApiCreateFeedback";

    // pluspay REST API
    String API_PLUSPAY = "/api/v1.0/pluspay";
    /**
     * Concatenating constants still gives a compile-time constant, so these paths are valid in
     * annotations; every pluspay path here starts from API_PLUSPAY, so changing it moves all of
     * them.
     */
    String API_PRODUCTS_CHANGED = API_PLUSPAY + "/products/changed";
    String API_PRODUCTS_SEARCH = API_PLUSPAY + "/products/search";
    String API_PRODUCTS_WAITING_LIST = API_PLUSPAY + "/products/{id}/waiting_list";
    String API_PRODUCTS_FILTERS = API_PLUSPAY + "/products/filters";
    String API_CART_ITEMS = API_PLUSPAY + "/cart/self/items";
    /**
     * Same as API_CART_ITEMS plus a trailing {id}, which addresses one basket line for
     * editBasketItem and deleteFromBasket.
     */
    String API_CART_ITEM = API_PLUSPAY + "/cart/self/items/{id}";
    String API_CART_PAYMENT_METHODS = API_PLUSPAY + "/cart/self/payment_methods";
    String API_CART_CHECKOUT = API_PLUSPAY + "/cart/self/checkout";
    String API_PAYPOINT_DETAILS = API_PLUSPAY + "/gateway/paypoint/details";
    String API_PAYPOINT_SESSION_TOKEN = API_PLUSPAY + "/gateway/paypoint/card/get_session_token";
    String API_PAYPOINT_CARDS = API_PLUSPAY + "/gateway/paypoint/card/cards";
    String API_PAYPOINT_PURCHASE_SAVED_CARD = API_PLUSPAY + "/gateway/paypoint/card/purchase/saved_card";
    String API_PAYPOINT_PURCHASE_NEW_CARD = API_PLUSPAY + "/gateway/paypoint/card/purchase/new_card";
    String API_TRANSACTION_STATUS = API_PLUSPAY + "/transactions/{id}/status";
    String API_ORDERS = API_PLUSPAY + "/orders";
    String API_ORDER = API_PLUSPAY + "/orders/{id}";
    String API_ORDER_EMAIL_RECEIPT = API_PLUSPAY + "/orders/{id}/email_receipt";
    String API_BALANCE_REMINDER = API_PLUSPAY + "/balance/{id}/reminder";
    /**
     * Has two path parameters; page is an int and is written as its decimal text, so balance "7"
     * and page 2 give /api/v1.0/pluspay/balance/7/transactions/2.
     */
    String API_BALANCE_TRANSACTIONS = API_PLUSPAY + "/balance/{id}/transactions/{page}";

    // LoginInteractor

    @POST(API_GUEST_LOGIN)
    void logIn(@Body LoginRequestBody body, Callback<LoginResponseBody> callback);

    /**
     * fmpValidate posts to GuestSendPasswordResetToken; the reply is parsed as
     * FmpEmailResponseBody.
     */
    @POST(API_GUEST_SEND_PASSWORD_RESET_TOKEN)
    void fmpValidate(@Body FmpEmailRequestBody body, Callback<FmpEmailResponseBody> callback);

    /**
     * The sign-out reply is mapped onto ErrorResponseBody rather than a command-specific response
     * type.
     */
    @POST(API_ACCOUNT_SIGN_OUT)
    void signOut(@Body SignoutRequestBody body, Callback<ErrorResponseBody> callback);

    /**
     * unregisterGCM posts to the RemoveApnsToken path and parses the reply as
     * AbstractResponseStandardApi.
     */
    @POST(API_REMOVE_APNS_TOKEN)
    void unregisterGCM(@Body UnregisterGCMRequestBody body, Callback<AbstractResponseStandardApi> callback);

    /**
     * setGcmToken reuses LoginResponseBody as its reply type.
     */
    @POST(API_SET_GCM_TOKEN)
    void setGcmToken(@Body SetGcmTokenRequestBody body, Callback<LoginResponseBody> callback);

    @POST(API_FETCH_FEED_OVERVIEW)
    void getBadgesAndMotd(@Body BadgesAndMotdRequestBody body, Callback<BadgesAndMotdResponseBody> callback);

    @POST(API_NOTIFICATION_FETCH_SETTINGS)
    void fetchNotificationSettings(@Body FetchNotificationSettingsRequestBody body,
                                   Callback<FetchNotificationSettingsResponseBody> callback);

    /**
     * Saving and fetching notification settings both parse into
     * FetchNotificationSettingsResponseBody, so a save reply can be handled the same way as a
     * fetch reply.
     */
    @POST(API_SAVE_NOTIFICATION_SETTINGS)
    void updateNotificationSettings(@Body SaveNotificationSettingsRequestBody body,
                                    Callback<FetchNotificationSettingsResponseBody> callback);

    // ProfileInteractor

    @POST(API_ACCOUNT_PROFILE)
    void fetchAccountProfile(@Body FetchAccountProfileRequestBody body, Callback<FetchAccountProfileResponseBody> callback);

    /**
     * updateUserAccountDetails and updateUserAccountPassword share this path; only the body type
     * tells the two requests apart.
     */
    @POST(API_SAVE_ACCOUNT)
    void updateUserAccountDetails(@Body UserAccountUpdateRequestBody body, Callback<UserAccountUpdateResponseBody> callback);

    @POST(API_SAVE_ACCOUNT)
    void updateUserAccountPassword(@Body PasswordUpdateRequestBody body, Callback<UserAccountUpdateResponseBody> callback);

    // SendFeedbackInteractor

    @POST(API_CREATE_FEEDBACK)
    void sendFeedback(@Body SendFeedbackRequestBody body, Callback<SendFeedbackResponseBody> callback);

    // ConnectionsInteractor

    @POST(API_FETCH_CONNECTIONS)
    void fetchConnections(@Body ConnectionsRequestBody body, Callback<ConnectionsResponseBody> callback);

    /**
     * Accept and reject parse their replies into ConnectionsResponseBody, the same type
     * fetchConnections returns.
     */
    @POST(API_CONFIRM_CONNECTION)
    void acceptConnection(@Body ConnectionAcceptRequestBody body, Callback<ConnectionsResponseBody> callback);

    @POST(API_REJECT_CONNECTION)
    void rejectConnection(@Body ConnectionRejectRequestBody body, Callback<ConnectionsResponseBody> callback);

    // CategoryInteractor

    @POST(API_FETCH_FEED)
    void fetchFeeds(@Body FetchFeedRequestBody body, Callback<FetchFeedResponseBody> callback);

    /**
     * fetchFeedItem and the star, archive and read calls below all parse into
     * FetchFeedResponseBody, as fetchFeeds does.
     */
    @POST(API_FETCH_FEED_ITEM)
    void fetchFeedItem(@Body FetchFeedItemRequestBody body, Callback<FetchFeedResponseBody> callback);

    @POST(API_STAR_FEED_ITEM)
    void starFeeds(@Body StarFeedItemRequestBody body, Callback<FetchFeedResponseBody> callback);

    @POST(API_ARCHIVE_FEED_ITEM)
    void archiveFeeds(@Body ArchiveFeedItemRequestBody body, Callback<FetchFeedResponseBody> callback);

    @POST(API_READ_FEED_ITEM)
    void readFeeds(@Body ReadFeedItemRequestBody body, Callback<FetchFeedResponseBody> callback);

    @POST(API_FETCH_LINKED_CHILDREN)
    void fetchLinkedChildren(@Body FetchLinkedChildrenRequestBody body,
                             Callback<FetchLinkedChildrenResponseBody> callback);

    @POST(API_FETCH_ABSENCE_REQUESTS)
    void fetchAbsences(@Body FetchAbsencesRequestBody body, Callback<FetchAbsencesResponseBody> callback);

    /**
     * createAbsence parses its reply as FetchAbsencesResponseBody, the same type fetchAbsences
     * uses.
     */
    @POST(API_CREATE_ABSENCE)
    void createAbsence(@Body CreateAbsenceRequestBody body, Callback<FetchAbsencesResponseBody> callback);

    @POST(API_FORMS_SAVE_RESPONSE)
    void saveForm(@Body SaveFormRequestBody body, Callback<SaveFormResponseBody> callback);

    /**
     * fetchForm and fetchCompletedForm take the same FetchFormRequestBody. The path is fixed per
     * method, while head.command comes from that body's constructor, so the two are set
     * separately.
     */
    @POST(API_FORMS_FETCH_SENT_ITEM)
    void fetchForm(@Body FetchFormRequestBody body, Callback<FetchFormResponseBody> callback);

    @POST(API_FORMS_FETCH_RESPONSE)
    void fetchCompletedForm(@Body FetchFormRequestBody body, Callback<FetchFormResponseBody> callback);

    // EventInteractor

    @POST(API_FETCH_EVENT_ITEM)
    void fetchEventItem(@Body FetchEventItemRequestBody body, Callback<FetchEventResponseBody> callback);

    @POST(API_FETCH_EVENTS)
    void fetchEvents(@Body FetchEventRequestBody body, Callback<FetchEventResponseBody> callback);

    @POST(API_EVENT_RESPOND)
    void sendEventResponse(@Body EventResponseRequestBody body, Callback<EventResponseResponseBody> callback);

    // PemInteractor

    @POST(API_FETCH_PARENTS_EVENING)
    void fetchPemSessions(@Body FetchParentsEveningRequestBody body, Callback<FetchParentsEveningResponseBody> callback);

    @POST(API_FETCH_SESSION_TEACHERS)
    void fetchPemSessionTeachers(@Body FetchSessionTeachersRequestBody body,
                                 Callback<FetchSessionTeachersResponseBody> callback);

    @POST(API_FETCH_SESSION_TEACHER_TIMES)
    void fetchPemSessionTeacherTimes(@Body FetchSessionTeacherTimesRequestBody body,
                                     Callback<FetchSessionTeacherTimesResponseBody> callback);

    /**
     * The availability update replies with FetchSessionTeacherTimesResponseBody, the type
     * fetchPemSessionTeacherTimes also uses.
     */
    @POST(API_UPDATE_PARENT_AVAILABILITY)
    void updateAppointmentStatus(@Body UpdateAppointmentRequestBody body,
                                 Callback<FetchSessionTeacherTimesResponseBody> callback);

    @POST(API_FETCH_ORGANISATION_INFO)
    void fetchOrganisationInfo(@Body FetchOrganisationInfoRequestBody body,
                               Callback<FetchOrganisationInfoResponseBody> callback);

    /**
     * The call request and the email of appointments both parse into FetchFeedResponseBody.
     */
    @POST(API_PARENTS_EVENING_CALL_REQUEST)
    void pemRequestCall(@Body PemCallRequestAlternateRequestBody body, Callback<FetchFeedResponseBody> callback);

    @POST(API_EMAIL_PARENTS_EVENING_APPOINTMENTS)
    void pemEmailAppointments(@Body EmailAppointmentsRequestBody body, Callback<FetchFeedResponseBody> callback);

    // ProductsInteractor

    @GET(API_PRODUCTS_CHANGED)
    void getChangedProducts(@Query("sid") String sid, Callback<List<ProductSummaryItem>> callback);

    /**
     * Looks up one product through the search path, with the id as a query parameter; id "5" gives
     * /api/v1.0/pluspay/products/search?sid=...&id=5.
     */
    @GET(API_PRODUCTS_SEARCH)
    void fetchProductById(@Query("sid") String sid, @Query("id") String id, Callback<Product> callback);

    /**
     * Only the product id goes in the URL; everything else is sent in WaitingListRequestBody.
     */
    @POST(API_PRODUCTS_WAITING_LIST)
    void addToWaitingList(@Path("id") String id, @Body WaitingListRequestBody body,
                          Callback<ErrorResponseBody> callback);

    // FilterInteractor

    @GET(API_PRODUCTS_FILTERS)
    void fetchFilters(@Query("sid") String sid, Callback<List<ProductFilter>> callback);

    // BasketInteractor

    @GET(API_CART_ITEMS)
    void fetchBasket(@Query("sid") String sid, Callback<List<PaymentBasketItemOrError>> callback);

    /**
     * addToBasket and editBasketItem send the same PostBasketItemBody; the edit adds the item id
     * to the path and uses PUT instead of POST.
     */
    @POST(API_CART_ITEMS)
    void addToBasket(@Body PostBasketItemBody body, Callback<PaymentBasketItemOrError> callback);

    @PUT(API_CART_ITEM)
    void editBasketItem(@Path("id") String id, @Body PostBasketItemBody body, Callback<PaymentBasketItemOrError> callback);

    /**
     * This DELETE sends no body, so the sid goes in the query string next to the item id in the
     * path.
     */
    @DELETE(API_CART_ITEM)
    void deleteFromBasket(@Path("id") String id, @Query("sid") String sid, Callback<PaymentBasketItemOrError> callback);

    // PaymentInteractor

    @GET(API_CART_PAYMENT_METHODS)
    void fetchPaymentMethods(@Query("sid") String sid, Callback<ArrayList<PaymentMethodResponse>> callback);

    /**
     * getPaymentSession, getSavedCards and getPaypointDetails are plain GETs keyed only by sid.
     */
    @GET(API_PAYPOINT_SESSION_TOKEN)
    void getPaymentSession(@Query("sid") String sid, Callback<PaymentSessionTokenResponse> callback);

    @GET(API_PAYPOINT_CARDS)
    void getSavedCards(@Query("sid") String sid, Callback<List<PaymentsSavedCardResponse>> callback);

    /**
     * The saved-card and new-card purchases both reply with an Order.
     */
    @POST(API_PAYPOINT_PURCHASE_SAVED_CARD)
    void payWithSavedCard(@Body PaymentSavedCardRequest body, Callback<Order> callback);

    @GET(API_PAYPOINT_DETAILS)
    void getPaypointDetails(@Query("sid") String sid, Callback<PayPointDetails> callback);

    @POST(API_PAYPOINT_PURCHASE_NEW_CARD)
    void payWithNewCard(@Body PaymentsNewCardRequest body, Callback<Order> callback);

    /**
     * payWithPayPal and payWithPayCash post the same body type to the same checkout path; in the
     * request, only the contents of PaymentConsentAndGiftAid, such as its payment method, tell
     * them apart.
     */
    @POST(API_CART_CHECKOUT)
    void payWithPayPal(@Body PaymentConsentAndGiftAid body, Callback<PaymentPayPalPayCashResponse> callback);

    @POST(API_CART_CHECKOUT)
    void payWithPayCash(@Body PaymentConsentAndGiftAid body, Callback<PaymentPayPalPayCashResponse> callback);

    /**
     * Query and path parameters can be mixed; transactionId "42" gives
     * /api/v1.0/pluspay/transactions/42/status?sid=....
     */
    @GET(API_TRANSACTION_STATUS)
    void getPayPalStatus(@Query("sid") String sid, @Path("id") String transactionId, Callback<PayPalPollResponse> callback);

    // OrderInteractor

    @GET(API_ORDERS)
    void fetchPaymentHistory(@Query("sid") String sid, @Query("per_page") int resultsPerPage, @Query("page") int page,
                             Callback<List<Order>> callback);

    @GET(API_ORDER)
    void fetchPaymentHistoryById(@Query("sid") String sid, @Path("id") String id, Callback<Order> callback);

    /**
     * The email address goes in the query string of a GET; Retrofit URL-encodes the value, so "@"
     * is sent as %40.
     */
    @GET(API_ORDER_EMAIL_RECEIPT)
    void sendEmailForOrder(@Query("sid") String sid, @Path("id") String id, @Query("email") String email,
                           Callback<ErrorResponseBody> callback);

    // BalanceInteractor

    @GET(API_BALANCE_REMINDER)
    void fetchBalanceFrequency(@Query("sid") String sid, @Path("id") String balanceId, Callback<BalanceFrequency> callback);

    /**
     * Here the sid is in the query and the body is the same BalanceFrequency model that
     * fetchBalanceFrequency returns, so a fetched value can be edited and sent back.
     */
    @PUT(API_BALANCE_REMINDER)
    void setBalanceFrequency(@Query("sid") String sid, @Path("id") String balanceId, @Body BalanceFrequency body,
                             Callback<ErrorResponseBody> callback);

    /**
     * Unlike fetchPaymentHistory, which pages with per_page and page query parameters, this call
     * takes the page number as a path segment.
     */
    @GET(API_BALANCE_TRANSACTIONS)
    void fetchBalanceOrders(@Query("sid") String sid, @Path("id") String balanceId, @Path("page") int page,
                            Callback<List<BalanceTransaction>> callback);
}
