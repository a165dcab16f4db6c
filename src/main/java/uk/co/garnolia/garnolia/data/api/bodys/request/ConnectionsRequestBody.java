/*
 * Builds the FetchConnections command envelope: a head with fixed command, output and device
 * values plus the caller's uuid, and a body with no fields. Unlike the other request bodies here,
 * it carries no appSessionKey or appType.
 */
package uk.co.garnolia.garnolia.data.api.bodys.request;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@EqualsAndHashCode
@ToString
public class ConnectionsRequestBody {

    @Setter
    @Getter
    private Head head = new Head();

    @Setter
    @Getter
    private Body body = new Body();


    @Data
    private class Head {
        private String command = "FetchConnections";
        private String output = "json";
        private String uuid = "";
        private String device = "android-1-250011566";
    }


    @Data
    private class Body {
    }


    /**
     * Only the uuid varies per request; a null uuid replaces the empty-string default.
     */
    public ConnectionsRequestBody(String uuid) {
        head.setUuid(uuid);
    }
}
