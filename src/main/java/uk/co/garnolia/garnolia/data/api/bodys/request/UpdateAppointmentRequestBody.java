/*
 * Builds the request that records a parent's availability for a teacher's appointment slot. The
 * head identifies the session by uuid and session key. The body names the content, session and
 * teacher ids, the slot time, an int status and a note, all set once by the constructor.
 */
package uk.co.garnolia.garnolia.data.api.bodys.request;

import lombok.Data;

@Data
public class UpdateAppointmentRequestBody {

    private Head head = new Head();
    private Body body = new Body();

    public UpdateAppointmentRequestBody(String uuid, String appSessionKey, String contentId, String sessionId, String teacherId, String time, int status, String note) {
        head.setUuid(uuid);
        head.setAppSessionKey(appSessionKey);

        body.setContentId(contentId);
        body.setSessionId(sessionId);
        body.setTeacherId(teacherId);
        body.setTime(time);
        body.setStatus(status);
        body.setNote(note);
    }

    @Data
    private class Head {
        private String appSessionKey = "";
        private String appType = "feed";
        private String command = "UpdateParentAvailability";
        private String output = "json";
        private String uuid = "";
        private String device = "android-1-250011566";
    }

    @Data
    private class Body {
        private String contentId = "";
        private String sessionId = "";
        private String teacherId = "";
        private String time = "";
        /**
         * Unlike the string fields, status has no explicit default, so it is 0 until the
         * constructor sets it.
         */
        private int status;
        private String note = "";
    }
}
