/*
 * Builds the request that removes this device's push token from the server for a user. The head
 * identifies the session by uuid and session key, and the body carries the email and the token.
 */
package uk.co.garnolia.garnolia.data.api.bodys.request;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@EqualsAndHashCode
@ToString
public class UnregisterGCMRequestBody {

    @Setter
    @Getter
    private Head head = new Head();

    @Setter
    @Getter
    private Body body = new Body();


    @Data
    private class Head {
        private String appSessionKey = "";
        private String appType = "feed";
        private String command = "RemoveApnsToken";
        private String output = "json";
        private String uuid = "";
        private String device = "android-1-250011566";
    }


    @Data
    private class Body {
        private String email = "";
        private String gcmToken = "";
    }


    public UnregisterGCMRequestBody(String uuid, String appSessionKey, String email, String registrationId) {
        head.setUuid(uuid);
        head.setAppSessionKey(appSessionKey);
        body.setEmail(email);
        // The registrationId parameter is stored as gcmToken, and the head's command for this
        // request is RemoveApnsToken.
        body.setGcmToken(registrationId);
    }
}
