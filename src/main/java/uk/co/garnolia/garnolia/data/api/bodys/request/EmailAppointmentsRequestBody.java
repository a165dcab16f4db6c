/*
 * Builds the EmailParentsEveningAppointments command envelope that pemEmailAppointments posts: the
 * uuid and session key go into the head, and a content id and an email address into the body.
 */
package uk.co.garnolia.garnolia.data.api.bodys.request;

import lombok.Data;

@Data
public class EmailAppointmentsRequestBody {

    private Head head = new Head();
    private Body body = new Body();

    /**
     * The arguments are assigned as given, so a null one replaces its empty-string default.
     */
    public EmailAppointmentsRequestBody(String uuid, String appSessionKey, String contentId, String email) {
        head.setUuid(uuid);
        head.setAppSessionKey(appSessionKey);

        body.setContentId(contentId);
        body.setEmail(email);
    }

    @Data
    private class Head {
        private String appSessionKey = "";
        private String appType = "feed";
        private String command = "EmailParentsEveningAppointments";
        private String output = "json";
        private String uuid = "";
        private String device = "android-1-250011566";
    }

    @Data
    private class Body {
        private String contentId = "";
        private String email = "";
    }
}
