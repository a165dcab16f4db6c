/*
 * Holds one saved payment card as a plain data object: an outer record with the payment class and
 * primary flag wraps a nested Card, whose expiry is a nested ExpiryDate of date and timezone
 * strings. Lombok @Data generates accessors, equals, hashCode and toString at each level.
 */
package uk.co.garnolia.garnolia.data.api.bodys.payments;

import lombok.Data;

@Data
public class PaymentsSavedCardResponse {
    private String paymentClass;
    /**
     * Lombok drops the "is" prefix for boolean fields, so the accessors are isPrimary() and
     * setPrimary().
     */
    private boolean isPrimary;
    private Card card;

    @Data
    public static class Card {
        private int issueNumber;
        private String cardToken;
        private String cardHolderName;
        private String issuer;
        private String maskedPan;
        private String issuerCountry;
        private ExpiryDate expiryDate;
        private String validDate;
        private String cardType;
        private String cardUsageType;
        private String cardScheme;
        private String cardCategory;
        private String cardNickname;
    }

    @Data
    public static class BillingAddress {
        private String line1;
        private String line2;
        private String line3;
        private String line4;
        private String city;
        private String region;
        private String postcode;
        private String countryCode;
    }

    @Data
    public static class ExpiryDate {
        /**
         * These fields are public and also get Lombok accessors, so both routes reach the same
         * values.
         */
        public String date;
        public String timezone_type;
    }
}
