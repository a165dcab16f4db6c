/*
 * Parsed reply of the checkout call that payWithPayPal and payWithPayCash share.
 */
package uk.co.garnolia.garnolia.data.api.bodys.payments;

import lombok.Data;

@Data
public class PaymentPayPalPayCashResponse {
    private String token;
    private String orderId;
    private String transactionId;
    private String url;
    private String barcode;
}
