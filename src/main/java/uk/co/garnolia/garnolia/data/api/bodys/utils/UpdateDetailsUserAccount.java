/*
 * Carries the personal, address and contact details for a user account update, all held as
 * Strings.
 */
package uk.co.garnolia.garnolia.data.api.bodys.utils;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * This is the only constructor, so it takes all sixteen fields in declaration order and always
 * overwrites the "" defaults; a null argument leaves that field null.
 */
@Data
@AllArgsConstructor
public class UpdateDetailsUserAccount {
    private String PMUserId = "";
    private String addressLine1 = "";
    private String addressLine2 = "";
    private String addressLine3 = "";
    private String addressLine4 = "";
    private String addressLine5 = "";
    private String addressLine6 = "";
    private String addressPostCode = "";
    private String dateOfBirth = "";
    private String emailAddress = "";
    private String firstName = "";
    private String gender = "";
    private String lastName = "";
    private String mobileNumber = "";
    private String telephoneNumber = "";
    private String title = "";
}
