/*
 * Maps an absence row for both Gson and ORMLite, using the server's _id as the table's primary
 * key. createOrUpdate writes the object through the DAO that ContextService provides.
 */
package uk.co.garnolia.garnolia.data.orm.models;

import android.support.annotation.WorkerThread;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;

import lombok.Data;
import uk.co.garnolia.garnolia.service.ContextService;

/**
 * An absence reported for a linked child.
 */
@Data
@DatabaseTable
public class Absence {

    /**
     * The server's _id is the primary key, not a generated value, so saving again with the same id
     * overwrites the earlier row.
     */
    @SerializedName("_id")
    @DatabaseField(id = true)
    private int id;
    @DatabaseField
    private String studentId;
    @DatabaseField
    private String startDate;
    @DatabaseField
    private String reason;
    @DatabaseField
    private int length;
    @DatabaseField
    private String timeOfDay;
    @DatabaseField
    private String additionalInfo;
    @DatabaseField
    private String status;

    /**
     * Must run off the main thread because it touches the database. It throws
     * ServiceMissingException when ContextService cannot supply the DAO.
     */
    @WorkerThread
    public void createOrUpdate() throws ContextService.ServiceMissingException, SQLException {
        ContextService.getAbsencesDao().createOrUpdate(this);
    }
}
