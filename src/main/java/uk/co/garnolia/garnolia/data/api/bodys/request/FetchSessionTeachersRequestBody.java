/*
 * Builds the FetchSessionTeachers command envelope that fetchPemSessionTeachers posts. It carries
 * the uuid and session key in the head, and a content id and session id in the body.
 */
package uk.co.garnolia.garnolia.data.api.bodys.request;

import lombok.Data;

@Data
public class FetchSessionTeachersRequestBody {

    private Head head = new Head();
    private Body body = new Body();

    /**
     * contentId and sessionId are both Strings, so passing them in the wrong order still compiles;
     * the body keeps them in argument order.
     */
    public FetchSessionTeachersRequestBody(String uuid, String appSessionKey, String contentId, String sessionId) {
        head.setUuid(uuid);
        head.setAppSessionKey(appSessionKey);

        body.setContentId(contentId);
        body.setSessionId(sessionId);
    }

    @Data
    private class Head {
        private String appSessionKey = "";
        private String appType = "feed";
        private String command = "FetchSessionTeachers";
        private String output = "json";
        private String uuid = "";
        private String device = "android-1-250011566";
    }

    @Data
    private class Body {
        private String contentId = "";
        private String sessionId = "";
    }
}
