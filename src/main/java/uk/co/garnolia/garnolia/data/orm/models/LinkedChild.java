/*
 * Saves one linked child's student name, school name and absences setting through its own DAO,
 * keyed by the server's _id.
 */
package uk.co.garnolia.garnolia.data.orm.models;

import android.support.annotation.WorkerThread;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;

import lombok.Data;
import lombok.Getter;
import lombok.Setter;
import uk.co.garnolia.garnolia.service.ContextService;
import uk.co.garnolia.garnolia.service.ContextService.ServiceMissingException;

@Data
@DatabaseTable
public class LinkedChild extends HasAttachedSchoolImageObject
{
    @SerializedName("_id") @DatabaseField(id = true)
    @Getter @Setter                             private String id;

    @Getter @Setter
    @DatabaseField                              private String studentName;

    @Getter @Setter
    @DatabaseField                              private String schoolName;

    /**
     * This setting is stored as text, not as a boolean.
     */
    @Getter @Setter
    @DatabaseField                              private String absencesEnabled;

    /**
     * This replaces the base method without calling it, so no school icon is looked up; getLogoUrl
     * returns null, which would skip that lookup in any case.
     */
    @Override
    @WorkerThread
    public void createOrUpdate() throws ServiceMissingException, SQLException
    {
        ContextService.getLinkedChildDao().createOrUpdate(this);
    }

    @Override
    public String getLogoUrl()
    {
        return null;
    }
}
