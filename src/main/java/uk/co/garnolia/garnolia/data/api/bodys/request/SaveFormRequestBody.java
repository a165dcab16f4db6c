/*
 * Builds the payload for a FormsSaveResponse call. A head holds the session key, device and fixed
 * command constants, and a body names the form by id and holds its option values. The constructor
 * writes the caller's values into both parts, and every other field keeps the default declared
 * below.
 */
package uk.co.garnolia.garnolia.data.api.bodys.request;

import java.util.HashMap;

import lombok.Data;
import lombok.Getter;

@Data
public class SaveFormRequestBody {
    private Head head = new Head();
    private Body body = new Body();

    /**
     * The options map is stored by reference, so changes the caller later makes to it show up in
     * this body.
     */
    public SaveFormRequestBody(String uuid, String appSessionKey, String id, String password, HashMap<String, String> options) {
        head.setUuid(uuid);
        head.setAppSessionKey(appSessionKey);
        body.set_id(id);
        body.setOptions(options);
    }

    public Head getHead() {
        return head;
    }

    public Body getBody() {
        return body;
    }

    @Data
    @Getter
    private class Body {
        private String _id = "";
        private HashMap<String, String> options;

        /**
         * Stays mobile in every instance, since no constructor argument sets it.
         */
        private String platform = "mobile";

        public String get_id() {
            return _id;
        }

        public HashMap<String, String> getOptions() {
            return options;
        }

        public String getPlatform() {
            return platform;
        }
    }

    @Data
    @Getter
    private class Head {
        private String appSessionKey = "";
        private String appType = "feed";
        private String command = "FormsSaveResponse";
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
