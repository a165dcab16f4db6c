/*
 * A TrackableEvent that also carries an error message; Lombok equality includes the inherited
 * fields.
 */
package uk.co.garnolia.garnolia.interactors.common;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode(callSuper = true)
public class ErrorEvent extends TrackableEvent {
    private String error;
}
