/*
 * Assembles a FetchEventItem request: a head with session details and fixed command settings, plus
 * a body holding one item id. Lombok @Data generates the setters the constructor calls.
 */
package uk.co.garnolia.garnolia.data.api.bodys.request;

import lombok.Data;

@Data
public class FetchEventItemRequestBody {
    private Head head = new Head();
    private Body body = new Body();



    /**
     * No validation is done here; each argument is stored exactly as given.
     */
    public FetchEventItemRequestBody( String uuid, String appSessionKey, String itemid) {
        head.setUuid(uuid);
        head.setAppSessionKey(appSessionKey);
        body.setItemId(itemid);

    }

    @Data
    private class Head {
        private String appSessionKey = "";
        private String appType = "feed";
        private String command = "FetchEventItem";
        private String output = "json";
        private String uuid = "";
        private String device = "android-1-250011566";
    }

    @Data
    private class Body {
        private String itemId;
    }
}
