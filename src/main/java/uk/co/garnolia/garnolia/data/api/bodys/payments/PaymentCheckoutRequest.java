/*
 * Checkout request body built from a session id, payment method, consent flag and optional
 * gift-aid fields.
 */
package uk.co.garnolia.garnolia.data.api.bodys.payments;

public class PaymentCheckoutRequest {
    public String sid = "";
    public String paymentMethod = "";
    public boolean parentalConsent = false;
    public GiftAid giftAid;

    public PaymentCheckoutRequest(final String sid, final String paymentMethod, final boolean parentalConsent, final String name, final String address, final String postcode, final boolean hasUkTaxStatus) {
        this.sid = sid;
        this.paymentMethod = paymentMethod;
        this.parentalConsent = parentalConsent;
        // Gift aid is attached only when a name is given; for example name "A" with a null address
        // still builds a GiftAid holding a null address.
        if (name != null) giftAid = new GiftAid(name, address, postcode, hasUkTaxStatus);
    }
}
