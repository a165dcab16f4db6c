/*
 * Builds the payload for the RejectConnection command. The uuid goes into a Head whose other
 * fields keep their defaults, and the organisation id is the Body's only field.
 */
package uk.co.garnolia.garnolia.data.api.bodys.request;

import lombok.Data;
import lombok.Getter;
import lombok.Setter;

@Data
public class ConnectionRejectRequestBody {
    private Head head = new Head();
    private Body body = new Body();

    public void setBody(Body body) {
        this.body = body;
    }

    public void setHead(Head head) {
        this.head = head;
    }

    /**
     * Unlike the accept request, Body has no date-of-birth field here. orgId is stored as passed,
     * null included.
     */
    public ConnectionRejectRequestBody(String uuid, String orgId) {
        head.setUuid(uuid);
        body.setOrgId(orgId);
    }

    @Data
    private class Body {
        @Setter @Getter private String orgId;
    }

    @Data
    private class Head {
        @Setter @Getter private String command = "RejectConnection";
        @Setter @Getter private String output = "json";
        @Setter @Getter private String uuid = "";
        @Setter @Getter private String device = "android-1-250011566";
    }
}
