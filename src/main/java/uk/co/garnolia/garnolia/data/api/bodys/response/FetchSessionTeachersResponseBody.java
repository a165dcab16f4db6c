/*
 * Carries the teachers returned for a session as a list under data, next to the inherited response
 * fields, with accessors from Lombok.
 */
package uk.co.garnolia.garnolia.data.api.bodys.response;

import java.util.List;

import lombok.Data;
import uk.co.garnolia.garnolia.data.orm.models.PemTeacher;

@Data
@SuppressWarnings("WeakerAccess")
public class FetchSessionTeachersResponseBody extends AbstractResponseStandardApi {

    @SuppressWarnings("unchecked")
    private List<PemTeacher> data;
}
