/*
 * Builds the head-and-body payload for the FetchFeedOverview command. The constructor fills the
 * Head's uuid and session key and leaves the other Head fields at their defaults. Body declares no
 * fields, so it carries no data.
 */
package uk.co.garnolia.garnolia.data.api.bodys.request;

import lombok.Data;
import lombok.Getter;
import lombok.Setter;

@Data
public class BadgesAndMotdRequestBody {

    private Head head = new Head();
    private Body body = new Body();

    public void setBody(Body body) {
        this.body = body;
    }

    /**
     * Replacing head or body discards the values the constructor set, so the caller must fill any
     * new Head itself.
     */
    public void setHead(Head head) {
        this.head = head;
    }

    public BadgesAndMotdRequestBody(String uuid, String appSessionKey) {
        head.setUuid(uuid);
        head.setAppSessionKey(appSessionKey);
    }

    @Data
    private class Body {
    }

    @Data
    private class Head {

        @Setter
        @Getter
        private String appSessionKey = "";
        @Setter
        @Getter
        private String appType = "feed";
        @Setter
        @Getter
        private String command = "FetchFeedOverview";
        @Setter
        @Getter
        private String output = "json";
        @Setter
        @Getter
        private String uuid = "";
        @Setter
        @Getter
        private String device = "android-1-250011566";
    }
}
