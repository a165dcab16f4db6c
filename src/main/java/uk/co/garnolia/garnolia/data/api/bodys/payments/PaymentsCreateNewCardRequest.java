/*
 * Three-string value object with Lombok accessors.
 */
package uk.co.garnolia.garnolia.data.api.bodys.payments;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * The all-arguments constructor takes publishableId, pan and cv2 in field order, so reordering the
 * fields changes its signature.
 */
@Data
@AllArgsConstructor
public class PaymentsCreateNewCardRequest {
    private String publishableId;
    private String pan;
    private String cv2;
}
