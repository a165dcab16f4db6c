/*
 * Holds a password change request: the current password, the new one and its confirmation.
 */
package uk.co.garnolia.garnolia.data.api.bodys.utils;

import lombok.Data;

@Data
public class UpdatePasswordUserAccount {
    private String confirmPassword = "";
    private String currentPassword = "";
    private String password = "";

    /**
     * Argument order differs from field order; a null argument overwrites the "" default.
     */
    public UpdatePasswordUserAccount(String currentPassword, String password, String confirmPassword) {
        this.currentPassword = currentPassword;
        this.password = password;
        this.confirmPassword = confirmPassword;
    }
}
