/*
 * Builds a request for the AccountProfile command that needs only a uuid and session key in its
 * head.
 */
package uk.co.garnolia.garnolia.data.api.bodys.request;

import lombok.Data;

@Data
public class FetchAccountProfileRequestBody {
    private Head head = new Head();
    private Body body = new Body();

    public FetchAccountProfileRequestBody(String uuid, String appSessionKey) {
        head.setUuid(uuid);
        head.setAppSessionKey(appSessionKey);
    }

    @Data
    private class Head {
        private String appSessionKey = "";
        private String appType = "feed";
        private String command = "AccountProfile";
        private String output = "json";
        private String uuid = "";
        private String device = "android-1-250011566";
    }

    /**
     * This body has no fields, so it adds no data of its own.
     */
    @Data
    private class Body {

    }
}
