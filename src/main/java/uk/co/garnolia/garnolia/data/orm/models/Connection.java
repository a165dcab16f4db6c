/*
 * Maps a connection for Gson and ORMLite, with status codes and helpers to test them. Two
 * transient flags track a user action in progress. createOrUpdate makes sure the school logo has a
 * stored SchoolIcon row before the connection itself is saved, so the foreign column points at an
 * existing icon.
 */
package uk.co.garnolia.garnolia.data.orm.models;

import android.support.annotation.WorkerThread;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.List;

import lombok.Data;
import uk.co.garnolia.garnolia.data.orm.models.payments.SchoolIcon;
import uk.co.garnolia.garnolia.service.ContextService;

/**
 * A connection between the parent and a child at a school, or an app holding such connections.
 */
@Data
@DatabaseTable
public class Connection {

    /**
     * Values of status: 0 is pending, 1 is connected and 2 is rejected. Any other value makes all
     * three is-methods return false.
     */
    public static final int STATUS_PENDING = 0;
    public static final int STATUS_CONNECTED = 1;
    public static final int STATUS_REJECTED = 2;

    /**
     * The table key is this generated localId, not the server's _id, so the server id is stored as
     * an ordinary column and does not by itself match an existing row.
     */
    @DatabaseField(generatedId = true)
    private int localId;
    @SerializedName("_id")
    @DatabaseField
    private String id;
    @DatabaseField
    private String appType;
    @DatabaseField
    private String appSessionKey;
    @DatabaseField
    private int status;
    @DatabaseField
    private String schoolName;
    @DatabaseField
    private String childName;
    @DatabaseField
    private String schoolLogo;
    /**
     * This is stored as a foreign key in the SchoolIcon.schoolForeignId column and refreshed
     * automatically when a connection is read.
     */
    @DatabaseField(columnName = SchoolIcon.schoolForeignId, foreign = true, foreignAutoRefresh = true)
    private SchoolIcon schoolLogoObject;

    /**
     * This has no DatabaseField, so nested connections are never stored in this table.
     */
    private List<Connection> connections;

    // What the user is doing to it right now; not stored, not sent.
    private transient boolean accepting;
    private transient boolean rejecting;

    public boolean isPending() {
        return status == STATUS_PENDING;
    }

    public boolean isConnected() {
        return status == STATUS_CONNECTED;
    }

    public boolean isRejected() {
        return status == STATUS_REJECTED;
    }

    /**
     * Each setter clears the other flag, so accepting and rejecting are never true together.
     * resetStatus clears both.
     */
    public void setIsAccepting() {
        accepting = true;
        rejecting = false;
    }

    public void setIsRejecting() {
        rejecting = true;
        accepting = false;
    }

    public void resetStatus() {
        accepting = false;
        rejecting = false;
    }

    /**
     * Runs on a worker thread. When schoolLogo is set, it looks up the icon by that string: a
     * missing icon is created and stored, and an existing one is refreshed from the server. Only
     * then is the connection written. When schoolLogo is null, schoolLogoObject is left as it was.
     */
    @WorkerThread
    public void createOrUpdate() throws ContextService.ServiceMissingException, SQLException {
        if (schoolLogo != null) {
            schoolLogoObject = ContextService.getSchoolIconDao().queryForId(schoolLogo);

            if (schoolLogoObject == null) {
                schoolLogoObject = new SchoolIcon(schoolLogo);
                schoolLogoObject.createOrUpdate();
            } else {
                schoolLogoObject.updateFromServer();
            }
        }
        ContextService.getConnectionsAppDao().createOrUpdate(this);
    }
}
