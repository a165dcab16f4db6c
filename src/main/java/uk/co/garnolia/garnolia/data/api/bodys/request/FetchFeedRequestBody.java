/*
 * Builds the FetchFeed command envelope, paged by an offset, with body.max fixed at 10 because
 * neither constructor changes it.
 */
package uk.co.garnolia.garnolia.data.api.bodys.request;

import lombok.Data;

@Data
public class FetchFeedRequestBody {

    private Head head = new Head();
    private Body body = new Body();

    public FetchFeedRequestBody(String uuid, String appSessionKey, int offset, String[] filters) {
        head.setUuid(uuid);
        head.setAppSessionKey(appSessionKey);

        body.setOffset(offset);
        body.setFilters(filters);
    }

    /**
     * Chains to the four-argument constructor, then sets archived; only this constructor puts an
     * archived value into the body.
     */
    public FetchFeedRequestBody(String uuid, String appSessionKey, int offset, String[] filters, int archived) {
        this(uuid, appSessionKey, offset, filters);

        body.setArchived(archived);
    }

    @Data
    private class Head {
        private String appSessionKey = "";
        private String appType = "feed";
        private String command = "FetchFeed";
        private String output = "json";
        private String uuid = "";
        private String device = "android-1-250011566";
    }

    @Data
    private class Body {
        private int max = 10;
        /**
         * Overwritten by the constructor's filters argument, so passing null leaves filters null
         * rather than an empty array.
         */
        private String[] filters = new String[]{};
        private int offset = 0;
        /** left out (null) unless the archived items are asked for */
        private Integer archived;
    }
}
