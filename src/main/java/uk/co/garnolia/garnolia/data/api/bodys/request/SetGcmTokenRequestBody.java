/*
 * Builds the request object that registers a push token, in two parts: a head holding the fixed
 * command "setGcmToken" plus the caller's uuid and session key, and a body pairing the token with
 * a device id.
 */
package uk.co.garnolia.garnolia.data.api.bodys.request;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@EqualsAndHashCode
@ToString
public class SetGcmTokenRequestBody {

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
        private String command = "setGcmToken";
        private String output = "json";
        private String uuid = "";
        private String device = "android-1-250011566";
    }


    @Data
    private class Body {
        private String gcmToken = "";
        private String deviceId = "";
    }


    public SetGcmTokenRequestBody(String uuid, String appSessionKey, String token, String deviceId) {
        head.setUuid(uuid);
        head.setAppSessionKey(appSessionKey);
        body.setGcmToken(token);
        body.setDeviceId(deviceId);
    }
}
