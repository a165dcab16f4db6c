/*
 * Maps one row of an ORMLite table, with Lombok generating accessors, equals and hashCode from the
 * fields. createOrUpdate fetches the table's DAO through ContextService and saves this instance as
 * a new or existing row.
 */
package uk.co.garnolia.garnolia.data.orm.models;

import android.support.annotation.WorkerThread;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;

import lombok.Data;
import uk.co.garnolia.garnolia.service.ContextService;
import uk.co.garnolia.garnolia.service.ContextService.ServiceMissingException;

@DatabaseTable
@Data
public class PemTeacher {

    /**
     * The database fills this key in on insert, and its value decides whether ORMLite's
     * createOrUpdate inserts or updates.
     */
    @DatabaseField(generatedId = true)
    private int uniqueId;

    @DatabaseField
    private String contentId;

    @DatabaseField
    private String sessionId;

    @DatabaseField
    private String teacherId;

    @DatabaseField
    private int status;

    @DatabaseField
    private String subjectName;

    @DatabaseField
    private String teacherName;

    @DatabaseField
    private String time;

    @DatabaseField
    private String studentId;

    @DatabaseField
    private String studentName;

    @DatabaseField
    private String note;

    /**
     * Must run off the main thread because it does database I/O; failures in the DAO lookup or SQL
     * propagate to the caller.
     */
    @WorkerThread
    public void createOrUpdate() throws SQLException, ServiceMissingException {
        Dao<PemTeacher, Integer> pemTeachersDao = ContextService.getPemTeachersDao();
        pemTeachersDao.createOrUpdate(this);
    }

}
