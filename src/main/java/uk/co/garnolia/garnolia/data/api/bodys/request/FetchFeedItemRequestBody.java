/*
 * Assembles a FetchFeedItem request: a session head with fixed command settings and a body naming
 * one feed item.
 */
package uk.co.garnolia.garnolia.data.api.bodys.request;

import lombok.Data;

@Data
public class FetchFeedItemRequestBody {
  private Head head = new Head();
  private Body body = new Body();

  public FetchFeedItemRequestBody(String uuid, String appSessionKey, String feedid) {
    head.setUuid(uuid);
    head.setAppSessionKey(appSessionKey);
    // The feed id goes into the body's itemId field, because the body has no separate feed-id
    // field.
    body.setItemId(feedid);
  }

  @Data
  private class Head {
    private String appSessionKey = "";
    private String appType = "feed";
    private String command = "FetchFeedItem";
    private String output = "json";
    private String uuid = "";
    private String device = "android-1-250011566";
  }

  @Data
  private class Body {
    private String itemId;
  }
}
