/*
 * Feed holds one feed item and maps it between the server's JSON and a local database table. Gson
 * fills it, including an "attachments" list that is never stored as a column. createOrUpdate then
 * saves each of those attachments, works out a numeric category from the type string, and writes
 * and reloads the feed row. Stored attachments are read back through a lazy foreign collection of
 * FeedAttachment rows that point at this feed. equals, hashCode and toString cover every field,
 * the two attachment collections included.
 */
package uk.co.garnolia.garnolia.data.orm.models;

import android.support.annotation.WorkerThread;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.List;

import uk.co.garnolia.garnolia.service.ContextService;
import uk.co.garnolia.garnolia.utils.Log;

@DatabaseTable
public class Feed extends HasAttachedSchoolImageObject {
    /**
     * Primary key of the table, read from the JSON "_id" key, and the value FeedAttachment looks
     * up before it decides between inserting and merging.
     */
    @SerializedName("_id")
    @DatabaseField(id = true)
    private String id;

    /**
     * Matched in createOrUpdate against five fixed strings to set category. When it is null,
     * category is left as it was.
     */
    @DatabaseField
    private String type;

    /**
     * Overwritten by createOrUpdate with 1 to 5 when type is a known value, so any earlier
     * setCategory call only lasts for unknown or null types.
     */
    @DatabaseField
    private int category;

    @DatabaseField
    private String msg;

    @DatabaseField
    private String regarding;

    @DatabaseField
    private String subject;

    @DatabaseField
    private String createdTs;

    @DatabaseField
    private int completed;

    @DatabaseField
    private int read;

    @DatabaseField
    private int starred;

    @DatabaseField
    private int archived;

    /**
     * Stored as a column but forced back to false on every createOrUpdate, so a true value only
     * survives writes made through update.
     */
    @DatabaseField
    private boolean settingStarred;

    /**
     * JSON-only list with no column behind it. createOrUpdate walks it to save each attachment,
     * and its contents are kept in memory only.
     */
    @SerializedName("attachments")
    private List<FeedAttachment> remoteAttachments;

    /**
     * Lazy collection of stored FeedAttachment rows whose foreign column points at this feed.
     * Iterating it reads from the database, so it holds nothing useful until this object has been
     * loaded or refreshed from a stored row.
     */
    @ForeignCollectionField(eager = false)
    private ForeignCollection<FeedAttachment> localAttachments;

    @DatabaseField
    private String authorId;

    @DatabaseField
    private String authorName;

    @DatabaseField
    private String authorImg;

    @java.lang.SuppressWarnings("all")
    public Feed() {
    }

    @java.lang.SuppressWarnings("all")
    public void setArchived(final int archived) {
        this.archived = archived;
    }

    @java.lang.SuppressWarnings("all")
    public void setAuthorId(final String authorId) {
        this.authorId = authorId;
    }

    @java.lang.SuppressWarnings("all")
    public void setAuthorImg(final String authorImg) {
        this.authorImg = authorImg;
    }

    @java.lang.SuppressWarnings("all")
    public void setAuthorName(final String authorName) {
        this.authorName = authorName;
    }

    @java.lang.SuppressWarnings("all")
    public void setCategory(final int category) {
        this.category = category;
    }

    @java.lang.SuppressWarnings("all")
    public void setCompleted(final int completed) {
        this.completed = completed;
    }

    @java.lang.SuppressWarnings("all")
    public void setCreatedTs(final String createdTs) {
        this.createdTs = createdTs;
    }

    @java.lang.SuppressWarnings("all")
    public void setId(final String id) {
        this.id = id;
    }

    /**
     * Replaces the database-backed collection, which the next refresh after a save sets again.
     */
    @java.lang.SuppressWarnings("all")
    public void setLocalAttachments(final ForeignCollection<FeedAttachment> localAttachments) {
        this.localAttachments = localAttachments;
    }

    @java.lang.SuppressWarnings("all")
    public void setMsg(final String msg) {
        this.msg = msg;
    }

    @java.lang.SuppressWarnings("all")
    public void setRead(final int read) {
        this.read = read;
    }

    @java.lang.SuppressWarnings("all")
    public void setRegarding(final String regarding) {
        this.regarding = regarding;
    }

    /**
     * Takes effect only for the next createOrUpdate, which is the one place that saves these
     * attachments.
     */
    @java.lang.SuppressWarnings("all")
    public void setRemoteAttachments(final List<FeedAttachment> remoteAttachments) {
        this.remoteAttachments = remoteAttachments;
    }

    @java.lang.SuppressWarnings("all")
    public void setSettingStarred(final boolean settingStarred) {
        this.settingStarred = settingStarred;
    }

    @java.lang.SuppressWarnings("all")
    public void setStarred(final int starred) {
        this.starred = starred;
    }

    @java.lang.SuppressWarnings("all")
    public void setSubject(final String subject) {
        this.subject = subject;
    }

    @java.lang.SuppressWarnings("all")
    public void setType(final String type) {
        this.type = type;
    }

    /**
     * Reads every value through its getter and includes both attachment collections, so printing a
     * loaded feed also prints its lazy stored collection.
     */
    @java.lang.Override
    @java.lang.SuppressWarnings("all")
    public java.lang.String toString() {
        return "Feed(id=" + this.getId() + ", type=" + this.getType() + ", category=" + this.getCategory() + ", msg=" + this.getMsg() + ", regarding=" + this.getRegarding() + ", subject=" + this.getSubject() + ", createdTs=" + this.getCreatedTs() + ", completed=" + this.getCompleted() + ", read=" + this.getRead() + ", starred=" + this.getStarred() + ", archived=" + this.getArchived() + ", settingStarred=" + this.isSettingStarred() + ", remoteAttachments=" + this.getRemoteAttachments() + ", localAttachments=" + this.getLocalAttachments() + ", authorId=" + this.getAuthorId() + ", authorName=" + this.getAuthorName() + ", authorImg=" + this.getAuthorImg() + ")";
    }

    /**
     * Lets a subclass that redefines equality refuse to equal a plain Feed; equals checks it on
     * the other object so the comparison stays symmetric.
     */
    @java.lang.SuppressWarnings("all")
    protected boolean canEqual(final java.lang.Object other) {
        return other instanceof Feed;
    }

    /**
     * Compares all fields in declaration order, treating two nulls as equal, and returns false at
     * the first difference. Because category and settingStarred change during createOrUpdate, the
     * same object may stop equalling a copy taken before it was saved.
     */
    @java.lang.Override
    @java.lang.SuppressWarnings("all")
    public boolean equals(final java.lang.Object o) {
        if (o == this) return true;
        if (!(o instanceof Feed)) return false;
        final Feed other = (Feed) o;
        if (!other.canEqual(this)) return false;
        final java.lang.String this$id = this.getId();
        final java.lang.String other$id = other.getId();
        if (this$id == null ? other$id != null : !this$id.equals(other$id)) return false;
        final java.lang.String this$type = this.getType();
        final java.lang.String other$type = other.getType();
        if (this$type == null ? other$type != null : !this$type.equals(other$type)) return false;
        if (this.getCategory() != other.getCategory()) return false;
        final java.lang.String this$msg = this.getMsg();
        final java.lang.String other$msg = other.getMsg();
        if (this$msg == null ? other$msg != null : !this$msg.equals(other$msg)) return false;
        final java.lang.String this$regarding = this.getRegarding();
        final java.lang.String other$regarding = other.getRegarding();
        if (this$regarding == null ? other$regarding != null : !this$regarding.equals(other$regarding)) return false;
        final java.lang.String this$subject = this.getSubject();
        final java.lang.String other$subject = other.getSubject();
        if (this$subject == null ? other$subject != null : !this$subject.equals(other$subject)) return false;
        final java.lang.String this$createdTs = this.getCreatedTs();
        final java.lang.String other$createdTs = other.getCreatedTs();
        if (this$createdTs == null ? other$createdTs != null : !this$createdTs.equals(other$createdTs)) return false;
        if (this.getCompleted() != other.getCompleted()) return false;
        if (this.getRead() != other.getRead()) return false;
        if (this.getStarred() != other.getStarred()) return false;
        if (this.getArchived() != other.getArchived()) return false;
        if (this.isSettingStarred() != other.isSettingStarred()) return false;
        final java.lang.Object this$remoteAttachments = this.getRemoteAttachments();
        final java.lang.Object other$remoteAttachments = other.getRemoteAttachments();
        if (this$remoteAttachments == null ? other$remoteAttachments != null : !this$remoteAttachments.equals(other$remoteAttachments))
            return false;
        final java.lang.Object this$localAttachments = this.getLocalAttachments();
        final java.lang.Object other$localAttachments = other.getLocalAttachments();
        if (this$localAttachments == null ? other$localAttachments != null : !this$localAttachments.equals(other$localAttachments))
            return false;
        final java.lang.String this$authorId = this.getAuthorId();
        final java.lang.String other$authorId = other.getAuthorId();
        if (this$authorId == null ? other$authorId != null : !this$authorId.equals(other$authorId)) return false;
        final java.lang.String this$authorName = this.getAuthorName();
        final java.lang.String other$authorName = other.getAuthorName();
        if (this$authorName == null ? other$authorName != null : !this$authorName.equals(other$authorName))
            return false;
        final java.lang.String this$authorImg = this.getAuthorImg();
        final java.lang.String other$authorImg = other.getAuthorImg();
        if (this$authorImg == null ? other$authorImg != null : !this$authorImg.equals(other$authorImg)) return false;
        return true;
    }

    /**
     * Folds each field into the result with multiplier 59, adding 43 for a null reference and 79
     * or 97 for the boolean. For example, a null id turns the starting 1 into 1*59+43 = 102. Since
     * the result depends on mutable fields, a Feed kept in a hash-based set should not be saved
     * while it is in there.
     */
    @java.lang.Override
    @java.lang.SuppressWarnings("all")
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final java.lang.String $id = this.getId();
        result = result * PRIME + ($id == null ? 43 : $id.hashCode());
        final java.lang.String $type = this.getType();
        result = result * PRIME + ($type == null ? 43 : $type.hashCode());
        result = result * PRIME + this.getCategory();
        final java.lang.String $msg = this.getMsg();
        result = result * PRIME + ($msg == null ? 43 : $msg.hashCode());
        final java.lang.String $regarding = this.getRegarding();
        result = result * PRIME + ($regarding == null ? 43 : $regarding.hashCode());
        final java.lang.String $subject = this.getSubject();
        result = result * PRIME + ($subject == null ? 43 : $subject.hashCode());
        final java.lang.String $createdTs = this.getCreatedTs();
        result = result * PRIME + ($createdTs == null ? 43 : $createdTs.hashCode());
        result = result * PRIME + this.getCompleted();
        result = result * PRIME + this.getRead();
        result = result * PRIME + this.getStarred();
        result = result * PRIME + this.getArchived();
        result = result * PRIME + (this.isSettingStarred() ? 79 : 97);
        final java.lang.Object $remoteAttachments = this.getRemoteAttachments();
        result = result * PRIME + ($remoteAttachments == null ? 43 : $remoteAttachments.hashCode());
        final java.lang.Object $localAttachments = this.getLocalAttachments();
        result = result * PRIME + ($localAttachments == null ? 43 : $localAttachments.hashCode());
        final java.lang.String $authorId = this.getAuthorId();
        result = result * PRIME + ($authorId == null ? 43 : $authorId.hashCode());
        final java.lang.String $authorName = this.getAuthorName();
        result = result * PRIME + ($authorName == null ? 43 : $authorName.hashCode());
        final java.lang.String $authorImg = this.getAuthorImg();
        result = result * PRIME + ($authorImg == null ? 43 : $authorImg.hashCode());
        return result;
    }

    @java.lang.SuppressWarnings("all")
    public java.lang.String getId() {
        return this.id;
    }

    @java.lang.SuppressWarnings("all")
    public java.lang.String getType() {
        return this.type;
    }

    @java.lang.SuppressWarnings("all")
    public int getCategory() {
        return this.category;
    }

    @java.lang.SuppressWarnings("all")
    public java.lang.String getMsg() {
        return this.msg;
    }

    @java.lang.SuppressWarnings("all")
    public java.lang.String getRegarding() {
        return this.regarding;
    }

    @java.lang.SuppressWarnings("all")
    public java.lang.String getSubject() {
        return this.subject;
    }

    @java.lang.SuppressWarnings("all")
    public java.lang.String getCreatedTs() {
        return this.createdTs;
    }

    @java.lang.SuppressWarnings("all")
    public int getCompleted() {
        return this.completed;
    }

    @java.lang.SuppressWarnings("all")
    public int getRead() {
        return this.read;
    }

    @java.lang.SuppressWarnings("all")
    public int getStarred() {
        return this.starred;
    }

    @java.lang.SuppressWarnings("all")
    public int getArchived() {
        return this.archived;
    }

    @java.lang.SuppressWarnings("all")
    public boolean isSettingStarred() {
        return this.settingStarred;
    }

    @java.lang.SuppressWarnings("all")
    public java.util.List<FeedAttachment> getRemoteAttachments() {
        return this.remoteAttachments;
    }

    @java.lang.SuppressWarnings("all")
    public ForeignCollection<FeedAttachment> getLocalAttachments() {
        return this.localAttachments;
    }

    @java.lang.SuppressWarnings("all")
    public java.lang.String getAuthorId() {
        return this.authorId;
    }

    @java.lang.SuppressWarnings("all")
    public java.lang.String getAuthorName() {
        return this.authorName;
    }

    @java.lang.SuppressWarnings("all")
    public java.lang.String getAuthorImg() {
        return this.authorImg;
    }

    /**
     * Supplies the parent class's logo hook with the author image value held by this feed.
     */
    @Override public String getLogoUrl() {
        return authorImg;
    }

    /**
     * Must run off the main thread because every step goes to the database.
     */
    @Override
    @WorkerThread
    public void createOrUpdate() throws ContextService.ServiceMissingException, SQLException {
        // The parent's save runs before anything in this class, so whatever it does comes before
        // the attachments and the feed row.
        super.createOrUpdate();
        Dao<Feed, String> feedDao = ContextService.getFeedsDao();
        // Cleared before the write below so the stored column is always false after this method.
        settingStarred = false;
        // Attachments are saved before the feed row is written. On a first sync FeedAttachment
        // finds no stored feed with this id and inserts each one directly. On later syncs it finds
        // the stored row and merges by name, so resending the same attachments does not create
        // duplicates.
        if(remoteAttachments != null) {
            for(FeedAttachment attachment : getRemoteAttachments()) {
                // Links each attachment back to this feed so its foreign column gets this feed's
                // id.
                attachment.setFeed(this);
                attachment.createOrUpdate();
            }
        }
        // For example, type "organisations-form" sets category 3. Any other non-null type only
        // logs an error and keeps the current category.
        if(type != null) {
            if(type.equals("organisations-email")) {
                category = 1;
            } else if(type.equals("organisations-sms")) {
                category = 2;
            } else if(type.equals("organisations-form")) {
                category = 3;
            } else if(type.equals("organisations-event")) {
                category = 4;
            } else if(type.equals("organisations-parents-evening")) {
                category = 5;
            } else {
                Log.e("Feed", "Unknown type: " + type);
            }
        }
        // Inserts the row when no row has this id, otherwise updates it.
        feedDao.createOrUpdate(this);
        // Reloads this object from the row just written so its fields match what is in the
        // database.
        feedDao.refresh(this);
    }

    /**
     * Writes only the current field values to the existing row. Unlike createOrUpdate, it skips
     * the parent save, the attachment handling, the category mapping and the reset of
     * settingStarred.
     */
    @WorkerThread
    public void update() throws SQLException, ContextService.ServiceMissingException {
        Dao<Feed, String> feedDao = ContextService.getFeedsDao();
        feedDao.update(this);
    }
}
