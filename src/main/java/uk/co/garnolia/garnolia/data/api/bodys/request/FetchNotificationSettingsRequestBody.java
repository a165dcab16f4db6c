/*
 * Builds the head/body payload for the NotificationFetchSettings command; only the uuid and
 * session key come from the caller, and the rest of the head is fixed.
 */
package uk.co.garnolia.garnolia.data.api.bodys.request;

import lombok.Data;

@Data
public class FetchNotificationSettingsRequestBody {
    private Head head;
    private Body body;

    public FetchNotificationSettingsRequestBody(String uuid, String appSessionKey){
        head = new Head();
        body = new Body();

        head.setUuid(uuid);
        head.setAppSessionKey(appSessionKey);
    }

    @Data
    private class Head {
        private String appSessionKey = "";
        private String appType = "feed";
        private String command = "NotificationFetchSettings";
        private String output = "json";
        private String uuid = "";
        private String device = "android-1-250011566";
    }

    /**
     * Has no fields, so the body carries no parameters for this command.
     */
    @Data
    private class Body {

    }
}
