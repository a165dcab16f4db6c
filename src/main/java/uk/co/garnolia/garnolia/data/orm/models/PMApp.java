/*
 * Gson-mapped app entry with JSON "_id" in id; without table annotations it is not an ORMLite
 * table.
 */
package uk.co.garnolia.garnolia.data.orm.models;

import com.google.gson.annotations.SerializedName;

import lombok.Data;

@Data
public class PMApp {

    @SerializedName("_id")
    private String id;
    private String appType;
    private String appName;
    private String appSessionKey;
    private String appDescription;
    private String appImage;
}
