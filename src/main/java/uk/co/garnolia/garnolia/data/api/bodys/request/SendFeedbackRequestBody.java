/*
 * Builds the request object for sending feedback, in two parts: a head holding the fixed command
 * "CreateFeedback" and fixed app type, output and device values plus the caller's uuid and session
 * key, and a body holding the feedback text.
 */
package uk.co.garnolia.garnolia.data.api.bodys.request;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@EqualsAndHashCode
@ToString
public class SendFeedbackRequestBody {

    @Setter
    @Getter
    public Head head = new Head();

    @Setter
    @Getter
    public Body body = new Body();


    @Data
    private class Head {
        private String appSessionKey = "";
        private String appType = "feed";
        private String command = "CreateFeedback";
        private String output = "json";
        private String uuid = "";
        private String device = "android-1-250011566";
    }


    @Data
    private class Body {
        private String message = "";
    }


    /**
     * Field initialisers have already created head and body, so these setters fill existing
     * objects and the other head values keep their defaults.
     */
    public SendFeedbackRequestBody(String uuid, String appSessionKey, String feedback) {
        head.setUuid(uuid);
        head.setAppSessionKey(appSessionKey);
        body.setMessage(feedback);
    }
}
