/*
 * Builds a request whose head names the FetchAbsenceRequests command, with a caller-supplied uuid
 * and session key, and whose body holds one student user id.
 */
package uk.co.garnolia.garnolia.data.api.bodys.request;

import lombok.Data;

@Data
public class FetchAbsencesRequestBody {

    private Head head = new Head();
    private Body body = new Body();

    public FetchAbsencesRequestBody(String uuid, String appSessionKey, String childId) {
        head.setUuid(uuid);
        head.setAppSessionKey(appSessionKey);

        // The childId argument is stored as studentUserId; passing null replaces the empty-string
        // default.
        body.setStudentUserId(childId);
    }

    @Data
    private class Head {
        private String appSessionKey = "";
        private String appType = "feed";
        private String command = "FetchAbsenceRequests";
        private String output = "json";
        private String uuid = "";
        private String device = "android-1-250011566";
    }

    @Data
    private class Body {
        private String studentUserId = "";
    }
}
