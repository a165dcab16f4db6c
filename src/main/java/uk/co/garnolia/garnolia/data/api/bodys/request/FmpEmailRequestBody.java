/*
 * Builds the request that asks the server to send a password reset token to an email address. The
 * head is fixed and names the command, app type, output format and device string. The body holds
 * only the email passed to the constructor.
 */
package uk.co.garnolia.garnolia.data.api.bodys.request;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@EqualsAndHashCode
@ToString
public class FmpEmailRequestBody {

    @Setter
    @Getter
    private Head head = new Head();

    @Setter
    @Getter
    private Body body = new Body();


    @Data
    private class Head {
        private String appType = "feed";
        private String command = "GuestSendPasswordResetToken";
        private String output = "json";
        private String device = "android-1-250011566";
    }


    @Data
    private class Body {
        private String email = "";
    }


    /**
     * The email goes straight into the body. A null argument replaces the empty-string default
     * with null.
     */
    public FmpEmailRequestBody(String email) {
        body.setEmail(email);
    }
}
