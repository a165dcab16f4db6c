/*
 * Consent and gift-aid holder with named payment method values and constructors for an empty,
 * consent-only or complete request.
 */
package uk.co.garnolia.garnolia.data.api.bodys.payments;

import lombok.Data;
import lombok.NoArgsConstructor;

@NoArgsConstructor
@Data
public class PaymentConsentAndGiftAid {
    /**
     * These three strings are the payment method values named in this code.
     */
    public static final String PAYMENTMETHOD_ZERO_VALUE = "ZERO_VALUE";
    public static final String PAYMENTMETHOD_PAYPAL_EXPRESS = "PAYPAL_EXPRESS";
    public static final String PAYMENTMETHOD_PAYPOINT_PAYCASH = "PAYPOINT_PAYCASH";

    private boolean parentalConsent;
    protected String sid;
    private String paymentMethod;
    private GiftAid giftAid;

    /**
     * Only consent is set here, so sid and paymentMethod stay null.
     */
    public PaymentConsentAndGiftAid(boolean parentalConsent) {
        this.parentalConsent = parentalConsent;
        this.giftAid = null;
    }

    /**
     * The gift aid object is stored as given and may be null.
     */
    public PaymentConsentAndGiftAid(final String sid, final String paymentMethod, final boolean parentalConsent, final GiftAid giftaid) {
        this.sid = sid;
        this.paymentMethod = paymentMethod;
        this.parentalConsent = parentalConsent;
        this.giftAid = giftaid;
    }
}
