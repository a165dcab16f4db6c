/*
 * Stores an organisation's name, address lines, contact details and logo as one ORMLite row keyed
 * by organisationId.
 */
package uk.co.garnolia.garnolia.data.orm.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import lombok.Data;

@Data
@DatabaseTable
public class Organisation {

    @DatabaseField(id=true)
    private String organisationId;

    /**
     * Text fields start as empty strings, so a newly constructed instance holds no nulls apart
     * from the key.
     */
    @DatabaseField
    private String name = "";

    @DatabaseField
    private String address1 = "";

    @DatabaseField
    private String address2 = "";

    @DatabaseField
    private String address3 = "";

    @DatabaseField
    private String address4 = "";

    @DatabaseField
    private String postCode = "";

    @DatabaseField
    private String email = "";

    @DatabaseField
    private String phone_number = "";

    @DatabaseField
    private String logo = "";
}
