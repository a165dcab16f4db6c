/*
 * Local ORMLite table row for one appointment slot within a session, with accessors from Lombok
 * but equals, hashCode and toString written out over all twelve fields. createOrUpdate first
 * derives the primary key from four of the fields and then upserts through the shared slot DAO. A
 * slot saved again with the same content, session, teacher and time therefore replaces its earlier
 * row. parentId has no DatabaseField and is kept only in memory, yet it still takes part in
 * equality, hashing and the printed form.
 */
package uk.co.garnolia.garnolia.data.orm.models;

import android.support.annotation.WorkerThread;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;

import lombok.Data;
import uk.co.garnolia.garnolia.service.ContextService;

@DatabaseTable
@Data
public class PemSlot {
    /**
     * Filled in by createOrUpdate; any value set before saving is overwritten.
     */
    @DatabaseField(id = true)
    private String uniqueId;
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
     * Not persisted, so slots read back from the table have a null parentId.
     */
    private String parentId;

    /**
     * Must run off the main thread; SQL and missing-service failures reach the caller rather than
     * being logged here.
     */
    @WorkerThread
    public void createOrUpdate() throws ContextService.ServiceMissingException, SQLException {
        // The four values are joined with no separator, and a null one becomes the text "null";
        // contentId "c1", sessionId "s2", teacherId "t3" and time "09:00" give "c1s2t309:00".
        this.uniqueId = this.contentId + this.sessionId + this.teacherId + this.time;
        ContextService.getPemSlotsDao().createOrUpdate(this);
    }

    /**
     * Lets a subclass refuse equality with a plain PemSlot; equals calls it on the other object so
     * the check holds both ways.
     */
    protected boolean canEqual(Object other) {
        return other instanceof PemSlot;
    }

    /**
     * Two slots are equal only when every field matches, with two nulls counting as a match, so
     * rows with the same key but different notes are not equal.
     */
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof PemSlot)) {
            return false;
        }
        PemSlot other = (PemSlot) o;
        if (!other.canEqual(this)) {
            return false;
        }
        String this$uniqueId = getUniqueId();
        String other$uniqueId = other.getUniqueId();
        if (this$uniqueId != null ? !this$uniqueId.equals(other$uniqueId) : other$uniqueId != null) {
            return false;
        }
        String this$contentId = getContentId();
        String other$contentId = other.getContentId();
        if (this$contentId != null ? !this$contentId.equals(other$contentId) : other$contentId != null) {
            return false;
        }
        String this$sessionId = getSessionId();
        String other$sessionId = other.getSessionId();
        if (this$sessionId != null ? !this$sessionId.equals(other$sessionId) : other$sessionId != null) {
            return false;
        }
        String this$teacherId = getTeacherId();
        String other$teacherId = other.getTeacherId();
        if (this$teacherId != null ? !this$teacherId.equals(other$teacherId) : other$teacherId != null) {
            return false;
        }
        // status is an int, so it is compared by value rather than with equals.
        if (getStatus() != other.getStatus()) {
            return false;
        }
        String this$subjectName = getSubjectName();
        String other$subjectName = other.getSubjectName();
        if (this$subjectName != null ? !this$subjectName.equals(other$subjectName) : other$subjectName != null) {
            return false;
        }
        String this$teacherName = getTeacherName();
        String other$teacherName = other.getTeacherName();
        if (this$teacherName != null ? !this$teacherName.equals(other$teacherName) : other$teacherName != null) {
            return false;
        }
        String this$time = getTime();
        String other$time = other.getTime();
        if (this$time != null ? !this$time.equals(other$time) : other$time != null) {
            return false;
        }
        String this$studentId = getStudentId();
        String other$studentId = other.getStudentId();
        if (this$studentId != null ? !this$studentId.equals(other$studentId) : other$studentId != null) {
            return false;
        }
        String this$studentName = getStudentName();
        String other$studentName = other.getStudentName();
        if (this$studentName != null ? !this$studentName.equals(other$studentName) : other$studentName != null) {
            return false;
        }
        String this$note = getNote();
        String other$note = other.getNote();
        if (this$note != null ? !this$note.equals(other$note) : other$note != null) {
            return false;
        }
        // The last field decides the result directly: true only when both parentIds are null or
        // they are equal.
        String this$parentId = getParentId();
        String other$parentId = other.getParentId();
        if (this$parentId == null) {
            if (other$parentId == null) {
                return true;
            }
        } else if (this$parentId.equals(other$parentId)) {
            return true;
        }
        return false;
    }

    /**
     * Mixes every field that equals compares, so equal slots always hash alike. Each step
     * multiplies by 59 and adds the field's hash, or 43 for null, with int overflow wrapping. A
     * null uniqueId starts the result at 59 + 43 = 102.
     */
    public int hashCode() {
        String $uniqueId = getUniqueId();
        int result = 59 + ($uniqueId == null ? 43 : $uniqueId.hashCode());
        String $contentId = getContentId();
        result = (result * 59) + ($contentId == null ? 43 : $contentId.hashCode());
        String $sessionId = getSessionId();
        result = (result * 59) + ($sessionId == null ? 43 : $sessionId.hashCode());
        String $teacherId = getTeacherId();
        // teacherId and status are folded in one expression; status is added as its raw int value.
        result = (((result * 59) + ($teacherId == null ? 43 : $teacherId.hashCode())) * 59) + getStatus();
        String $subjectName = getSubjectName();
        result = (result * 59) + ($subjectName == null ? 43 : $subjectName.hashCode());
        String $teacherName = getTeacherName();
        result = (result * 59) + ($teacherName == null ? 43 : $teacherName.hashCode());
        String $time = getTime();
        result = (result * 59) + ($time == null ? 43 : $time.hashCode());
        String $studentId = getStudentId();
        result = (result * 59) + ($studentId == null ? 43 : $studentId.hashCode());
        String $studentName = getStudentName();
        result = (result * 59) + ($studentName == null ? 43 : $studentName.hashCode());
        String $note = getNote();
        result = (result * 59) + ($note == null ? 43 : $note.hashCode());
        String $parentId = getParentId();
        return (result * 59) + ($parentId == null ? 43 : $parentId.hashCode());
    }

    /**
     * Prints every field, including note and parentId, through the getters.
     */
    public String toString() {
        return "PemSlot(uniqueId=" + getUniqueId() + ", contentId=" + getContentId() + ", sessionId=" + getSessionId() + ", teacherId=" + getTeacherId() + ", status=" + getStatus() + ", subjectName=" + getSubjectName() + ", teacherName=" + getTeacherName() + ", time=" + getTime() + ", studentId=" + getStudentId() + ", studentName=" + getStudentName() + ", note=" + getNote() + ", parentId=" + getParentId() + ")";
    }
}
