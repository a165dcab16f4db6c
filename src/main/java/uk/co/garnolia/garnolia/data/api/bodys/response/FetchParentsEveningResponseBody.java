/*
 * Holds a decoded parents' evening reply as a list of evening records. Each record carries its
 * identifiers, free-text notes, status, booked sessions and an optional callback request. Lombok's
 * @Data gives both classes accessors, equals, hashCode and toString.
 */
package uk.co.garnolia.garnolia.data.api.bodys.response;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import lombok.Data;
import uk.co.garnolia.garnolia.data.api.bodys.utils.FetchParentsEveningResponseBodyDataCallbackRequest;
import uk.co.garnolia.garnolia.data.orm.models.PemSession;

@Data
@SuppressWarnings("WeakerAccess")
public class FetchParentsEveningResponseBody extends AbstractResponseStandardApi {

    /**
     * Holds one entry per evening record in the payload, and the list can be empty.
     */
    private List<FetchParentsEveningResponseBodyData> data;

    @Data
    public class FetchParentsEveningResponseBodyData {
        /**
         * Gson reads the JSON key _id into this field because the Java name differs from the
         * payload key.
         */
        @SerializedName(
                "_id"
        )
        private String                                           id;
        private String                                           eveningName;
        private String                                           location;
        private String                                           organisationId;
        private String                                           parentNotes;
        private String                                           parentId;
        private String                                           phoneCallRequest;
        private PemSession[]                                             sessions;
        private String                                           status;
        private String                                           status_name;
        private String                                           cancelledMessage;
        private String                                           studentId;
        private FetchParentsEveningResponseBodyDataCallbackRequest callbackRequest;
    }
}
