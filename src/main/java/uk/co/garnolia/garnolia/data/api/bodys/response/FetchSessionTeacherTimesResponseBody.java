/*
 * Carries the slots returned when a session teacher's times are fetched, on top of the inherited
 * response fields, with Lombok accessors.
 */
package uk.co.garnolia.garnolia.data.api.bodys.response;

import java.util.List;

import lombok.Data;
import uk.co.garnolia.garnolia.data.orm.models.PemSlot;

@Data
@SuppressWarnings("WeakerAccess")
public class FetchSessionTeacherTimesResponseBody extends AbstractResponseStandardApi {

    private List<PemSlot> data;
}
