/*
 * Holds two API URL strings and a publishable id.
 */
package uk.co.garnolia.garnolia.data.api.bodys.payments;

import lombok.Data;

@Data
public class PayPointDetails {
    public String getPaypalApiUrl() { return paypalApiUrl; }
    public String getPaypointApiUrl() { return paypointApiUrl; }
    public String getPublishableId() { return publishableId;}

    private String paypalApiUrl;
    private String paypointApiUrl;
    private String publishableId;
}
