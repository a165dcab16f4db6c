/*
 * Builds a request that sets the starred state of one or more feed items in a single call. The
 * head identifies the session by uuid and session key. The body holds the array of item id and
 * starred pairs given to the constructor.
 */
package uk.co.garnolia.garnolia.data.api.bodys.request;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
public class StarFeedItemRequestBody {

    private Head head = new Head();
    private Body body = new Body();

    public StarFeedItemRequestBody(String uuid, String appSessionKey, StarFeedItemRequestBodyItem[] items) {
        head.setUuid(uuid);
        head.setAppSessionKey(appSessionKey);

        body.setItems(items);
    }

    /**
     * One item to change. starred is an int rather than a boolean and has no default, so its value
     * comes from the all-args constructor.
     */
    @Data
    @AllArgsConstructor
    public static class StarFeedItemRequestBodyItem {
        private String itemId = "";
        private int starred;
    }

    @Data
    private class Head {
        private String appSessionKey = "";
        private String appType = "feed";
        private String command = "StarFeedItem";
        private String output = "json";
        private String uuid = "";
        private String device = "android-1-250011566";
    }

    @Data
    private class Body {
        /**
         * Defaults to an empty array, but the constructor always replaces it with the array it is
         * given, even a null one.
         */
        private StarFeedItemRequestBodyItem[] items = new StarFeedItemRequestBodyItem[0];
    }
}
