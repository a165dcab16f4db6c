/*
 * Holds who created an event and when; Lombok generates the accessors.
 */
package uk.co.garnolia.garnolia.data.orm.models;

import lombok.Data;
import lombok.Setter;

@Data
@Setter
public class EventCreator
{

    private String organisationUserId;

    private String dateTime;
}
