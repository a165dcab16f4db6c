/*
 * Holds one message-of-the-day record that Gson fills from JSON and ORMLite stores as a table row,
 * with Lombok @Data generating accessors, equals and hashCode.
 */
package uk.co.garnolia.garnolia.data.orm.models;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import lombok.Data;

@Data
@DatabaseTable
public class Motd {

    /**
     * This is the table key and starts at 0, while the JSON "_id" goes to motdId, so rows keep key
     * 0 unless it is set.
     */
    @DatabaseField(id=true)
    private int id = 0;
    @SerializedName(value = "_id")
    @DatabaseField
    private String motdId;
    @DatabaseField
    private String title;
    @DatabaseField
    private String msg;
    @DatabaseField
    private String authorId;
    @DatabaseField
    private String viewMoreLink;
    @DatabaseField
    private String active;
    @DatabaseField
    private String appType;
    @DatabaseField
    private String createdTs;
    @DatabaseField
    private String recordUpdated;
    @SerializedName(value = "_s")
    @DatabaseField
    private String s;
}
