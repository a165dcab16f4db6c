/*
 * Models a calendar event that is read from JSON with Gson (the JSON keys "_id" and "_s" map to id
 * and s) and saved in a database table through ORMLite. The nested creator is copied into two flat
 * columns, once in the full constructor and again on every save. Each save also works out month
 * and year from the creator timestamp, then writes the row through the shared events DAO.
 */
package uk.co.garnolia.garnolia.data.orm.models;

import android.support.annotation.WorkerThread;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.Calendar;

import lombok.Data;
import lombok.Setter;
import uk.co.garnolia.garnolia.service.ContextService;
import uk.co.garnolia.garnolia.utils.ActivityUtils;

@Data
@DatabaseTable
@Setter
public class Event extends HasAttachedSchoolImageObject
{

    @SerializedName("_id")
    @DatabaseField(id = true)
    private String id;

    @DatabaseField
    private String name;

    @DatabaseField
    private String notes;

    @DatabaseField
    private String startDateTime;

    @DatabaseField
    private String endDateTime;

    @DatabaseField
    private String regarding;

    @DatabaseField
    private boolean isRepeatedEvent;

    @DatabaseField
    private String repeatContext;

    @DatabaseField
    private String repeatDate;

    // This is never converted directly by the ORM: always in the transient gson format. It is the
    // source of the next two parameters
    private EventCreator creator;

    @DatabaseField
    private String creatorOrganisationUserId;

    @DatabaseField
    private String creatorDateTime;

    @DatabaseField
    private String authorId;

    @DatabaseField
    private String authorName;

    @DatabaseField
    private String authorImage;

    @SerializedName("_s")
    @DatabaseField
    private String s;

    /**
     * Month and year come from creatorDateTime, not from startDateTime, and each save overwrites
     * them.
     */
    @DatabaseField
    private int month;

    @DatabaseField
    private int year;

    @DatabaseField
    private String location;

    @DatabaseField
    private int response;

    @DatabaseField
    private String type;

    @DatabaseField
    private boolean attendOptions;

    public Event()
    {
    }

    public Event(String id, String name, String notes, String startDateTime, String endDateTime, String
            regarding, boolean isRepeatedEvent, String repeatContext, String repeatDate, EventCreator creator,
                 String authorId, String authorName, String authorImage, int month, int year, String location,
                 int response, String type, boolean attendOptions)
    {
        this.id = id;
        this.name = name;
        this.notes = notes;
        this.startDateTime = startDateTime;
        this.endDateTime = endDateTime;
        this.regarding = regarding;
        this.isRepeatedEvent = isRepeatedEvent;
        this.repeatContext = repeatContext;
        this.repeatDate = repeatDate;
        this.creator = creator;
        // Reading from creator here means a null creator throws a NullPointerException.
        this.creatorOrganisationUserId = creator.getOrganisationUserId();
        this.creatorDateTime = creator.getDateTime();
        this.authorId = authorId;
        this.authorName = authorName;
        this.authorImage = authorImage;
        this.month = month;
        this.year = year;
        this.location = location;
        this.response = response;
        this.type = type;
        this.attendOptions = attendOptions;
    }

    /**
     * The author's image is used as this object's logo.
     */
    @Override
    public String getLogoUrl()
    {
        return authorImage;
    }

    /**
     * Call this off the main thread. Creator must be set first: it has no column, so a row loaded
     * by ORMLite has a null creator until one is set.
     */
    @Override
    @WorkerThread
    public void createOrUpdate() throws ContextService.ServiceMissingException, SQLException {
        // Copying again keeps the flat columns in step with any change to creator since the object
        // was built.
        this.creatorDateTime = creator.getDateTime();
        this.creatorOrganisationUserId = creator.getOrganisationUserId();

        // Set month & year parameters
        long date = ActivityUtils.getDateLong(this.creatorDateTime);
        // The calendar uses the default time zone. Its MONTH is zero based, so a creator time in
        // March stores month 2.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(date);
        this.month = calendar.get(Calendar.MONTH);
        this.year = calendar.get(Calendar.YEAR);

        // ORMLite inserts a new row or updates the existing one, matching on id, the primary key.
        Dao<Event, String> eventsDao = ContextService.getEventsDao();
        eventsDao.createOrUpdate(this);
    }
}
