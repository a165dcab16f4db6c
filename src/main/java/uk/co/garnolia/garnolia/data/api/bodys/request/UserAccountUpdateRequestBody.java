/*
 * Builds a save-account request from two parts, both filled in by the constructor. The head
 * carries fixed command, app type, output and device values plus the caller's uuid and session
 * key. The body wraps the user's updated details.
 */
package uk.co.garnolia.garnolia.data.api.bodys.request;

import lombok.Data;
import uk.co.garnolia.garnolia.data.api.bodys.utils.UpdateDetailsUserAccount;

@Data
public class UserAccountUpdateRequestBody
{
    private Head head = new Head();
    private Body body = new Body();

    public UserAccountUpdateRequestBody(final String uuid, String app_session_key, String Title, String First_Name, String Last_Name,
                                        String Email_Address, String Mobile_Number, String Telephone_Number, String Address_Line_1, String Address_Line_2,
                                        String Address_Line_3, String Address_Line_4, String Address_Line_5, String Address_Line_6, String Address_Post_Code,
                                        String Gender, String Date_Of_Birth, String pMUserId)
    {

        head.setUuid(uuid);
        head.setAppSessionKey(app_session_key);
        // Arguments are passed by position in a different order from this constructor's own
        // parameters, with pMUserId first and Title last, so any change to either signature must
        // keep this mapping in step.
        body.setUser(new UpdateDetailsUserAccount(pMUserId, Address_Line_1, Address_Line_2, Address_Line_3, Address_Line_4, Address_Line_5,
                Address_Line_6, Address_Post_Code, Date_Of_Birth, Email_Address, First_Name, Gender, Last_Name, Mobile_Number,
                Telephone_Number, Title));
    }

    @Data
    private class Body
    {

        private UpdateDetailsUserAccount user;
    }

    @Data
    private class Head
    {
        private String appSessionKey = "";
        private String appType = "feed";
        private String command = "SaveAccount";
        private String output = "json";
        private String uuid = "";
        private String device = "android-1-250011566";

    }
}
