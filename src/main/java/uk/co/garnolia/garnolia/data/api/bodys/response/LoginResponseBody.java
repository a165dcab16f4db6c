/*
 * Holds a login reply: the user accounts under data, plus a flag telling whether the session was
 * authenticated as a guest.
 */
package uk.co.garnolia.garnolia.data.api.bodys.response;

import java.util.List;

import lombok.Data;
import uk.co.garnolia.garnolia.data.orm.models.UserAccount;

@Data
@SuppressWarnings("WeakerAccess")
public class LoginResponseBody extends AbstractResponseStandardApi {

    private List<UserAccount> data;
    private boolean           guestAuthenticated;
}
