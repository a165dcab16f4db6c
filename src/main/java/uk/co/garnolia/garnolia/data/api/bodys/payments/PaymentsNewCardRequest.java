/*
 * Body of the new-card purchase. It adds the card token, holder name, CV2, expiry and a store-card
 * flag to the sid and to the consent and gift-aid values taken from a PaymentConsentAndGiftAid.
 */
package uk.co.garnolia.garnolia.data.api.bodys.payments;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class PaymentsNewCardRequest extends PaymentConsentAndGiftAid {
    private String token;
    private String cardHolderName;
    private String cv2;
    /** MMYY */
    private String expiryDate;
    private boolean storeCard;

    public PaymentsNewCardRequest(String sid, String token, String cardHolderName, String cv2, String expiryDate,
                                  boolean storeCard, PaymentConsentAndGiftAid consentAndGiftAid) {
        // Copies the payment method, consent and gift aid from consentAndGiftAid, which must be
        // non-null; the sid comes from the separate sid argument, not from that object.
        super(sid, consentAndGiftAid.getPaymentMethod(), consentAndGiftAid.isParentalConsent(), consentAndGiftAid.getGiftAid());
        this.token = token;
        this.cardHolderName = cardHolderName;
        this.cv2 = cv2;
        this.expiryDate = expiryDate;
        this.storeCard = storeCard;
    }
}
