/*
 * Builds the payload for a SaveNotificationSettings call by turning a map of setting ids to raw
 * values into numbered entries, each naming an email mode. The constructor fills the head with
 * session details, converts every map entry, then stores the resulting map in the body.
 */
package uk.co.garnolia.garnolia.data.api.bodys.request;

import java.util.HashMap;
import java.util.Map;

import lombok.Data;
import lombok.Getter;

@Data
@Getter
public class SaveNotificationSettingsRequestBody {
    private Head head = new Head();
    private Body body = new Body();

    public SaveNotificationSettingsRequestBody(String uuid, String appSessionKey, HashMap<String, String> modifiedSettingValues) {
        head.setUuid(uuid);
        head.setAppSessionKey(appSessionKey);

        // Settings are keyed by a 1-based position index
        HashMap<Integer, SaveNotificationSettingsRequestBodyData> settings = new HashMap<>();

        // Entries are numbered in the order the HashMap yields them, which that class does not
        // define. For an empty input the loop never runs and the body gets an empty map.
        int i = 1;
        for (Map.Entry<String, String> setting : modifiedSettingValues.entrySet()) {
            SaveNotificationSettingsRequestBodyData settingValues = new SaveNotificationSettingsRequestBodyData();
            settingValues.set_id(setting.getKey());

            // Only the exact string "0" selects instantEmail; any other value selects
            // summaryEmail, and a null value throws NullPointerException here. For {a=0, b=2}, the
            // result holds instantEmail for a and summaryEmail for b, under keys 1 and 2.
            if (setting.getValue().equals("0")) {
                settingValues.setSetting("instantEmail");
            } else {
                settingValues.setSetting("summaryEmail");
            }

            settings.put(i, settingValues);
            ++i;
        }

        body.setSettings(settings);
    }

    public Head getHead() {
        return head;
    }

    public Body getBody() {
        return body;
    }

    @Data
    public class SaveNotificationSettingsRequestBodyData {
        private String _id;
        private String setting;

        public String get_id() {
            return _id;
        }

        public String getSetting() {
            return setting;
        }
    }

    @Data
    @Getter
    private class Body {
        private HashMap<Integer, SaveNotificationSettingsRequestBodyData> settings;
    }

    @Data
    @Getter
    private class Head {
        private String appSessionKey = "";
        private String appType = "feed";
        private String command = "SaveNotificationSettings";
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
