/*
 * Builds the head/body request payload for the FetchFeed command, filling in only the caller's
 * uuid, session key and filter list while every other field keeps its preset value.
 */
package uk.co.garnolia.garnolia.data.api.bodys.request;

import lombok.Data;

@Data
public class FetchMotdRequestBody {
    private Head head;
    private Body body;

    public FetchMotdRequestBody(String uuid, String appSessionKey, String[] filters) {
        head = new Head();
        body = new Body();

        head.setUuid(uuid);
        head.setAppSessionKey(appSessionKey);

        body.setFilters(filters);
    }


    @Data
    private class Head {
        private String appSessionKey = "";
        private String appType = "feed";
        private String command = "FetchFeed";
        private String output = "json";
        private String uuid = "";
        private String device = "android-1-250011566";
    }

    @Data
    private class Body {
        /**
         * With max 1 and offset 0, the request asks for just the first matching item.
         */
        private int max = 1;
        private String[] filters = new String[]{};
        private int offset = 0;
    }

}
