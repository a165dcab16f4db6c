/*
 * Models the response to a user account update as a list of entries, each wrapping one user result
 * with its id, the UserAccount, a message and a success flag.
 */
package uk.co.garnolia.garnolia.data.api.bodys.response;

import java.util.List;

import lombok.Data;
import uk.co.garnolia.garnolia.data.orm.models.UserAccount;

@Data
public class UserAccountUpdateResponseBody extends AbstractResponseStandardApi{
    private List<UserAccountUpdateResponseBodyData> data;

    /**
     * This is a non-static inner class, so each instance needs an enclosing response object.
     */
    @Data
    public class UserAccountUpdateResponseBodyData {
        private UserAccountUpdateResponseBodyDataUser user;
    }

    @Data
    public class UserAccountUpdateResponseBodyDataUser {
        private String pm_user_id;
        private UserAccount user;
        private String message;
        private boolean success;
    }
}
