/*
 * Builds the payload for the ConfirmConnection command. The caller's uuid goes into a Head with
 * fixed command, output and device defaults, and the organisation id and child date of birth go
 * into a Body.
 */
package uk.co.garnolia.garnolia.data.api.bodys.request;

import lombok.Data;
import lombok.Getter;
import lombok.Setter;

@Data
public class ConnectionAcceptRequestBody {
    private Head head = new Head();
    private Body body = new Body();

    public void setBody(Body body) {
        this.body = body;
    }

    public void setHead(Head head) {
        this.head = head;
    }

    public ConnectionAcceptRequestBody(String uuid, String orgId, String childDob) {
        head.setUuid(uuid);
        body.setOrganisationId(orgId);
        body.setChildDob(childDob);
    }

    @Data
    private class Body {
        /**
         * Both body fields start as null and are filled only by the constructor or the setters.
         */
        @Setter @Getter private String organisationId;
        @Setter @Getter private String childDob;
    }

    @Data
    private class Head {
        @Setter @Getter private String command = "ConfirmConnection";
        @Setter @Getter private String output = "json";
        @Setter @Getter private String uuid = "";
        @Setter @Getter private String device = "android-1-250011566";
    }
}
