/*
 * Maps a response whose data list holds entries, each with an Absence array and its own success
 * flag.
 */
package uk.co.garnolia.garnolia.data.api.bodys.response;

import java.util.List;

import lombok.Data;
import uk.co.garnolia.garnolia.data.orm.models.Absence;

@Data
public class FetchAbsencesResponseBody extends AbstractResponseStandardApi {

    private List<FetchAbsencesResponseBodyData> data;

    @Data
    public class FetchAbsencesResponseBodyData {

        private Absence[] absences;
        private boolean success;
    }
}
