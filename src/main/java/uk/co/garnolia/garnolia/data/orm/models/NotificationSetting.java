/*
 * Describes one notification option keyed by the JSON "_id", with int flags for instant email,
 * summary email and real-time delivery, filled by Gson and persisted by ORMLite.
 */
package uk.co.garnolia.garnolia.data.orm.models;

import android.support.annotation.WorkerThread;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;

import lombok.Data;
import uk.co.garnolia.garnolia.service.ContextService;

@Data
@DatabaseTable
public class NotificationSetting {

    @SerializedName(value = "_id")
    @DatabaseField(id=true)
    private String id;
    @DatabaseField
    private int instantEmail;
    @DatabaseField
    private int summaryEmail;
    @DatabaseField
    private int realTime;
    @DatabaseField
    private String title;
    @DatabaseField
    private String description;

    /**
     * Inserts this row or overwrites the row with the same id through the DAO from ContextService,
     * doing database work on a worker thread and passing on SQL and missing-service exceptions.
     */
    public @WorkerThread void createOrUpdate() throws ContextService.ServiceMissingException,
            SQLException {
        ContextService.getNotificationSettingsDao().createOrUpdate(this);
    }
}
