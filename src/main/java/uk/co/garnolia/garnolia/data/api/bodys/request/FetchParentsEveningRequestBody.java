/*
 * Builds the FetchParentsEvening command envelope that fetchPemSessions posts: the uuid and
 * session key go into the head, and one content id into the body.
 */
package uk.co.garnolia.garnolia.data.api.bodys.request;

import lombok.Data;

@Data
public class FetchParentsEveningRequestBody {

    private Head head = new Head();
    private Body body = new Body();

    public FetchParentsEveningRequestBody(String uuid, String appSessionKey, String contentId) {
        head.setUuid(uuid);
        head.setAppSessionKey(appSessionKey);

        // The content id goes in as given; a null one replaces the empty-string default.
        body.setContentId(contentId);
    }

    @Data
    private class Head {
        private String appSessionKey = "";
        private String appType = "feed";
        private String command = "FetchParentsEvening";
        private String output = "json";
        private String uuid = "";
        private String device = "android-1-250011566";
    }

    @Data
    private class Body {
        private String contentId = "";
    }
}
