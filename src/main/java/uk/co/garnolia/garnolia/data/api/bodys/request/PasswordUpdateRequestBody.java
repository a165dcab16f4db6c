/*
 * Builds the request that saves a new password for the account identified by the uuid and session
 * key in its head. The body wraps the current and new passwords in an UpdatePasswordUserAccount.
 * Here the head's command is SaveAccount.
 */
package uk.co.garnolia.garnolia.data.api.bodys.request;

import lombok.Data;
import uk.co.garnolia.garnolia.data.api.bodys.utils.UpdatePasswordUserAccount;

@Data
public class PasswordUpdateRequestBody {
    private Head head = new Head();
    private Body body = new Body();

    public PasswordUpdateRequestBody(String uuid, String appSessionKey, String currentPassword, String password) {
        head.setUuid(uuid);
        head.setAppSessionKey(appSessionKey);
        // The new password is passed as both the second and third argument, so those two values
        // always match.
        body.setUser(new UpdatePasswordUserAccount(currentPassword, password, password));
    }

    @Data
    private class Head {
        private String appSessionKey = "";
        private String appType = "feed";
        private String command = "SaveAccount";
        private String output = "json";
        private String uuid = "";
        private String device = "android-1-250011566";
    }

    @Data
    private class Body {
        private UpdatePasswordUserAccount user;
    }
}
