/*
 * Builds the FetchSessionTeacherTimes command envelope that fetchPemSessionTeacherTimes posts. It
 * names one teacher within one session of one content item, with the uuid and session key in the
 * head.
 */
package uk.co.garnolia.garnolia.data.api.bodys.request;

import lombok.Data;

@Data
public class FetchSessionTeacherTimesRequestBody {

    private Head head = new Head();
    private Body body = new Body();

    /**
     * The arguments after appSessionKey fill the body in order: contentId, sessionId, teacherId.
     * All three are Strings, so swapped arguments still compile and reach the server unnoticed.
     */
    public FetchSessionTeacherTimesRequestBody(String uuid, String appSessionKey, String contentId, String sessionId, String teacherId) {
        head.setUuid(uuid);
        head.setAppSessionKey(appSessionKey);

        body.setContentId(contentId);
        body.setSessionId(sessionId);
        body.setTeacherId(teacherId);
    }

    @Data
    private class Head {
        private String appSessionKey = "";
        private String appType = "feed";
        private String command = "FetchSessionTeacherTimes";
        private String output = "json";
        private String uuid = "";
        private String device = "android-1-250011566";
    }

    @Data
    private class Body {
        private String contentId = "";
        private String sessionId = "";
        private String teacherId = "";
    }
}
