/*
 * Holds one token string, with Lombok accessors.
 */
package uk.co.garnolia.garnolia.data.api.bodys.payments;

import lombok.Data;

@Data
public class PaymentsCreateNewCardResponse {
    private String token;
}
