/*
 * Declares one asynchronous call that posts a new-card request and returns the created card token.
 * The callback receives the parsed response or the failure.
 */
package uk.co.garnolia.garnolia.data.api;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.POST;

import uk.co.garnolia.garnolia.data.api.bodys.payments.PaymentsCreateNewCardRequest;
import uk.co.garnolia.garnolia.data.api.bodys.payments.PaymentsCreateNewCardResponse;

public interface PayPointService {
    String API_PAYPOINT_CREATETOKEN = "/cardlock/createToken";

    /**
     * The path is relative to the endpoint of whatever adapter builds this service. The void
     * return with a Callback makes the call asynchronous.
     */
    @POST(API_PAYPOINT_CREATETOKEN)
    void fetchCardToken(@Body PaymentsCreateNewCardRequest body, Callback<PaymentsCreateNewCardResponse> callback);
}
