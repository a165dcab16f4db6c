/*
 * Builds a request object whose head names the EventRespond command with json output, and whose
 * body carries an event id and an integer response. Lombok @Data generates the accessors the
 * constructor uses.
 */
package uk.co.garnolia.garnolia.data.api.bodys.request;

import lombok.Data;

@Data
public class EventResponseRequestBody {

    private Head head = new Head();
    private Body body = new Body();

    /**
     * Only the uuid and session key vary in the head; the other head fields keep their defaults.
     */
    public EventResponseRequestBody(String uuid, String appSessionKey, String id, int response) {
        head.setUuid(uuid);
        head.setAppSessionKey(appSessionKey);

        body.setId(id);
        body.setResponse(response);
    }

    @Data
    private class Head {
        private String appSessionKey = "";
        private String appType = "feed";
        private String command = "EventRespond";
        private String output = "json";
        private String uuid = "";
        private String device = "android-1-250011566";
    }

    @Data
    private class Body {
        private String id = "";
        private int response;
    }
}
