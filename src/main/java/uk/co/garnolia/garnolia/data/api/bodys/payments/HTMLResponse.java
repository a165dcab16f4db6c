/*
 * Holds an HTML string that can only be read back.
 */
package uk.co.garnolia.garnolia.data.api.bodys.payments;

public class HTMLResponse {
    String html;

    public String getHtml() { return html; }
}
