/*
 * Polled payment status with an order id and a success check.
 */
package uk.co.garnolia.garnolia.data.api.bodys.payments;

import lombok.Data;

@Data
public class PayPalPollResponse {
    String status;
    String orderId;
    /**
     * The comparison is exact and case-sensitive, so only "COMPLETE" counts; a null status gives
     * false.
     */
    public boolean isSuccessful() {
        return (status == null ? false : status.equals("COMPLETE"));
    }
}
