/*
 * Parsed reply of getPaymentSession, holding just a session token.
 */
package uk.co.garnolia.garnolia.data.api.bodys.payments;

import lombok.Data;

@Data
public class PaymentSessionTokenResponse {
    private String sessionToken;
}
