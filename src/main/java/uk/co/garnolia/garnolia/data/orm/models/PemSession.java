/*
 * Local ORMLite table row for a booking session, also filled from JSON through Gson. Lombok
 * generates its accessors, equals, hashCode and toString. Callers fill it, attach linked children
 * through setConnectedStudentList, and then store it with createOrUpdate on a worker thread.
 * doesStudentBelongToThisParent reads the same student fields.
 */
package uk.co.garnolia.garnolia.data.orm.models;

import android.support.annotation.WorkerThread;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import uk.co.garnolia.garnolia.service.ContextService;
import uk.co.garnolia.garnolia.utils.Log;

@DatabaseTable
@Data
public class PemSession {

    static final public String STATUS_ACCEPTING_BOOKINGS = "ACCEPTING_BOOKINGS";
    static final public String STATUS_CANCELLED = "CANCELLED";
    static final public String STATUS_BOOKINGS_CLOSED = "BOOKINGS_CLOSED";
    static final public String STATUS_COMPLETED = "COMPLETED";

    /**
     * The JSON key "_id" feeds the primary key, so saving again with the same id updates the row
     * instead of adding one.
     */
    @SerializedName("_id")
    @DatabaseField(id = true)
    private String id;

    @DatabaseField
    private String pemId;

    @DatabaseField
    private String pemIdPlain;

    @DatabaseField
    private String organisationId;

    @DatabaseField
    private String sessionDate;

    @DatabaseField
    private String sessionStartTime;

    @DatabaseField
    private String sessionEndTime;

    @DatabaseField
    private String appointmentLength;

    @DatabaseField
    private String status;

    @DatabaseField
    private boolean callRequestAccepted;

    @DatabaseField
    private boolean parentNotesAccepted;

    @DatabaseField
    private String eveningName;

    @DatabaseField
    private String location;

    @SerializedName("status_name")
    @DatabaseField
    private String statusName;

    @DatabaseField
    private String studentId;

    /**
     * Stored as one serialized blob column, so the ids in it cannot be matched in SQL.
     */
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    ArrayList<String> connectedStudentList;

    /**
     * Has no DatabaseField, so it is not saved and reads back as 0 from the table.
     */
    int multipleAppointments;

    @DatabaseField
    String parentId;

    /**
     * True when the id matches the session's own student or any entry of connectedStudentList; the
     * session's studentId must be non-null, and the list must be set whenever the ids differ.
     */
    public boolean doesStudentBelongToThisParent(String studentId) {
        if (!this.studentId.equals(studentId)) {
            for (String connectedStudentId : connectedStudentList) {
                if (connectedStudentId.equals(studentId)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @WorkerThread
    public void createOrUpdate() {
        // Any failure, including a missing DAO, is only logged, so the caller cannot tell whether
        // the row was stored.
        try {
            ContextService.getPemSessionsDao().createOrUpdate(this);
        } catch (Exception e) {
            Log.e(e);
        }
    }

    /**
     * Builds a fresh list of child ids in place of the old one; an empty input leaves an empty
     * list.
     */
    public void setConnectedStudentList(List<LinkedChild> linkedChildren) {
        connectedStudentList = new ArrayList<>();
        for (LinkedChild child : linkedChildren) {
            connectedStudentList.add(child.getId());
        }
    }
}
