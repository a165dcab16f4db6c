/*
 * Body of the saved-card purchase: the sid plus consent and gift-aid values copied from a
 * PaymentConsentAndGiftAid, with a card token and CV2 added.
 */
package uk.co.garnolia.garnolia.data.api.bodys.payments;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class PaymentSavedCardRequest extends PaymentConsentAndGiftAid {
    private String cardToken;
    private String cv2;

    public PaymentSavedCardRequest(String sid, String cardToken, String cv2, PaymentConsentAndGiftAid consentAndGiftAid) {
        // A null consentAndGiftAid throws NullPointerException here.
        super(sid, consentAndGiftAid.getPaymentMethod(), consentAndGiftAid.isParentalConsent(), consentAndGiftAid.getGiftAid());
        this.cardToken = cardToken;
        this.cv2 = cv2;
    }
}
