/*
 * Builds the FetchLinkedChildren command envelope, where only the uuid and session key vary and
 * the body has no fields.
 */
package uk.co.garnolia.garnolia.data.api.bodys.request;

import lombok.Data;

@Data
public class FetchLinkedChildrenRequestBody {

    private Head head = new Head();
    private Body body = new Body();

    /**
     * Null arguments replace the empty-string defaults of uuid and appSessionKey.
     */
    public FetchLinkedChildrenRequestBody(String uuid, String appSessionKey) {
        head.setUuid(uuid);
        head.setAppSessionKey(appSessionKey);
    }

    @Data
    private class Head {
        private String appSessionKey = "";
        private String appType = "feed";
        private String command = "FetchLinkedChildren";
        private String output = "json";
        private String uuid = "";
        private String device = "android-1-250011566";
    }

    @Data
    private class Body {
    }
}
