/*
 * FeedAttachment is one stored attachment row tied to a Feed through a foreign key column. Its
 * save logic avoids duplicate rows: when the owning feed is already stored, a stored attachment
 * with the same name gets the new link, and only an unmatched attachment is inserted.
 */
package uk.co.garnolia.garnolia.data.orm.models;

import android.support.annotation.WorkerThread;

import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;

import lombok.Data;
import uk.co.garnolia.garnolia.service.ContextService;

@DatabaseTable
@Data
public class FeedAttachment {
    /**
     * Assigned by the database on insert; until then it holds 0.
     */
    @DatabaseField(generatedId = true)
    private int id;

    /**
     * Stores only the feed's id, in the column named below. foreignAutoRefresh loads the whole
     * Feed whenever an attachment is read.
     */
    @DatabaseField(columnName = FEEDMAIL_ID_FIELD_NAME, foreign = true, foreignAutoRefresh = true)
    private Feed feed;

    @DatabaseField
    private String name;

    @DatabaseField
    private String link;

    @DatabaseField
    private String localPath;

    public static final String FEEDMAIL_ID_FIELD_NAME = "feedmail_id";

    public FeedAttachment() {}

    public FeedAttachment(Feed feed, String name, String link) {
        this.feed = feed;
        this.name = name;
        this.link = link;
    }

    @WorkerThread
    public void createOrUpdate() throws ContextService.ServiceMissingException, SQLException {
        Dao<FeedAttachment, Integer> attachmentDao = ContextService.getFeedAttachmentsDao();
        Dao<Feed, String> feedDao = ContextService.getFeedsDao();
        Feed feed = feedDao.queryForId(getFeed().getId());

        // No stored feed yet, as on a feed's first save, so there is nothing to match against and
        // this row is saved as is.
        if(feed == null) {
            attachmentDao.createOrUpdate(this);
            return;
        }

        // An attachment with the same name already stored for this feed is updated instead of duplicated
        ForeignCollection<FeedAttachment> attachments = feed.getLocalAttachments();
        boolean found = false;
        int foundId = 0;
        // Scans every stored attachment of the feed without stopping at a match, so when several
        // share the name the last one read supplies foundId. A null name on either side never
        // matches, so an attachment without a name is always saved as its own row.
        CloseableIterator<FeedAttachment> iterator = attachments.closeableIterator();
        while (iterator.hasNext()) {
            FeedAttachment am = iterator.next();
            if(am.getName() == null || getName() == null) continue;
            if (am.getName().equals(getName())) {
                found = true;
                foundId = am.getId();
            }
        }
        // Releases the database cursor the iterator opened.
        iterator.close();
        if(found) {
            // Re-reads the match by id and changes only its link, keeping the stored row's other
            // columns such as localPath. This object itself is not written and keeps its own id.
            FeedAttachment am = attachmentDao.queryForId(foundId);
            if(am.getLink() == null || !am.getLink().equals(getLink())) am.setLink(getLink());
            attachmentDao.update(am);
        } else {
            attachmentDao.createOrUpdate(this);
        }
    }

    @WorkerThread
    public void update() throws ContextService.ServiceMissingException, SQLException {
        ContextService.getFeedAttachmentsDao().update(this);
    }
}
