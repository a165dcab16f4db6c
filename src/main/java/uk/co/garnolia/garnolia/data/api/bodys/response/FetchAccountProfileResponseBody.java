/*
 * Maps a profile response that adds a guest authentication flag. Each data entry also extends the
 * base, so it carries its own status fields beside a UserAccount list.
 */
package uk.co.garnolia.garnolia.data.api.bodys.response;

import java.util.List;

import lombok.Data;
import lombok.Getter;
import uk.co.garnolia.garnolia.data.orm.models.UserAccount;

@Data
public class FetchAccountProfileResponseBody extends AbstractResponseStandardApi {

    private List<FetchAccountProfileResponseBodyData> data;

    @Getter
    private boolean guestAuthenticated;

    @Data
    public class FetchAccountProfileResponseBodyData extends AbstractResponseStandardApi {

        private List<UserAccount> my_profile;
    }
}
