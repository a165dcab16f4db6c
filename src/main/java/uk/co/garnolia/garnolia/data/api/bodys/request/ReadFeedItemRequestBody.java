/*
 * Builds the payload for a ReadFeedItem call: a head carrying the session key, device identity and
 * fixed command constants, and a body carrying the items with their read flags. The constructor
 * fills both parts at once, and every other head field keeps its declared default.
 */
package uk.co.garnolia.garnolia.data.api.bodys.request;

import java.util.Arrays;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.Getter;

public class ReadFeedItemRequestBody {
    private Head head = new Head();
    private Body body = new Body();

    /**
     * Only the uuid and session key vary per request; the items array is stored as given, so
     * passing null replaces the empty default.
     */
    public ReadFeedItemRequestBody(String uuid, String appSessionKey, ReadFeedItemRequestBodyItem[] items) {
        head.setUuid(uuid);
        head.setAppSessionKey(appSessionKey);
        body.setItems(items);
    }

    @Data
    @AllArgsConstructor
    public static class ReadFeedItemRequestBodyItem {
        private String itemId = "";
        private int read;

        public String getItemId() {
            return itemId;
        }

        public int getRead() {
            return read;
        }
    }


    @Data
    @Getter
    private class Body {
        /**
         * Starts as an empty array, so getItems returns an empty array rather than null until
         * items are set.
         */
        private ReadFeedItemRequestBodyItem[] items = new ReadFeedItemRequestBodyItem[0];

        public ReadFeedItemRequestBodyItem[] getItems() {
            return items;
        }
    }

    @Data
    @Getter
    private class Head {
        private String appSessionKey = "";
        private String appType = "feed";
        private String command = "ReadFeedItem";
        private String output = "json";
        private String uuid = "";
        private String device = "android-1-250011566";

        public String getAppSessionKey() {
            return appSessionKey;
        }

        public String getAppType() {
            return appType;
        }

        public String getCommand() {
            return command;
        }

        public String getOutput() {
            return output;
        }

        public String getUuid() {
            return uuid;
        }

        public String getDevice() {
            return device;
        }
    }
}
