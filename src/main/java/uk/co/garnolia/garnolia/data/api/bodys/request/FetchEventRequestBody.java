/*
 * Assembles a FetchEvents request: a session head with fixed command settings and a body selecting
 * one month and year.
 */
package uk.co.garnolia.garnolia.data.api.bodys.request;

import lombok.Data;

@Data
public class FetchEventRequestBody {
  private Head head = new Head();
  private Body body = new Body();

  /**
   * Month is kept as text and year as an int, and neither is validated.
   */
  public FetchEventRequestBody(String uuid, String appSessionKey, String month, int year) {
    head.setUuid(uuid);
    head.setAppSessionKey(appSessionKey);
    body.setMonth(month);
    body.setYear(year);
  }

  @Data
  private class Head {
    private String appSessionKey = "";
    private String appType = "feed";
    private String command = "FetchEvents";
    private String output = "json";
    private String uuid = "";
    private String device = "android-1-250011566";
  }

  @Data
  private class Body {
    private String month;
    private int year;
  }
}
