/*
 * Reads and writes the local cache of parents' evening sessions, slots and organisations. The
 * query methods each post a Runnable to the database query handler and deliver their result as an
 * EventBus event; on failure they log and post nothing. deleteSlots and saveSlots instead run on
 * the caller's thread and throw, so callers must already be on a worker thread. The session and
 * slot events extend TrackableEvent and carry the caller's trackableId, so a screen can pick out
 * the answer to its own request.
 */
package uk.co.garnolia.garnolia.interactors.local;

import android.support.annotation.WorkerThread;

import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import de.greenrobot.event.EventBus;

import java.sql.SQLException;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import uk.co.garnolia.garnolia.data.orm.models.Organisation;
import uk.co.garnolia.garnolia.data.orm.models.PemSession;
import uk.co.garnolia.garnolia.data.orm.models.PemSlot;
import uk.co.garnolia.garnolia.interactors.common.TrackableEvent;
import uk.co.garnolia.garnolia.service.ContextService;
import uk.co.garnolia.garnolia.utils.Log;

public class PemQueryInteractor {

    public static void queryForSessionById(final String trackableId, final String sessionId) {
        ContextService.getsDatabaseQueryHandler().post(new Runnable() {
            @Override
            public void run() {
                try {
                    // queryForId yields null when the session is not cached, and the event is
                    // still posted with a null session.
                    QueryForSessionByIdEvent event = new QueryForSessionByIdEvent(ContextService.getPemSessionsDao().queryForId(sessionId));
                    // The trackable id is set after construction because the event constructors
                    // take only the result.
                    event.setTrackableId(trackableId);
                    EventBus.getDefault().post(event);
                } catch (Exception e) {
                    Log.e(e);
                }
            }
        });
    }

    /** Posts the cached slots of a teacher in a session, in time order */
    public static void queryForSlots(final String trackableId, final String contentId, final String sessionId, final String teacherId) {
        ContextService.getsDatabaseQueryHandler().post(new Runnable() {
            @Override
            public void run() {
                try {
                    QueryBuilder<PemSlot, Integer> builder = ContextService.getPemSlotsDao().queryBuilder();
                    // A slot belongs to one teacher within one session of one content item, so all
                    // three keys must match.
                    builder.where().eq("contentId", contentId).and().eq("sessionId", sessionId).and().eq("teacherId", teacherId);
                    // Passing true sorts ascending by the stored time column.
                    builder.orderBy("time", true);

                    QueryForSlotsEvent event = new QueryForSlotsEvent(builder.query());
                    event.setTrackableId(trackableId);
                    EventBus.getDefault().post(event);
                } catch (Exception e) {
                    Log.e(e);
                }
            }
        });
    }

    /** Posts the note of the slot at that time, or "" if it has none */
    public static void queryForNote(final String teacherId, final String contentId, final String sessionId, final String time) {
        ContextService.getsDatabaseQueryHandler().post(new Runnable() {
            @Override
            public void run() {
                try {
                    PemSlot slot = ContextService.getPemSlotsDao().queryBuilder().where()
                            .eq("teacherId", teacherId).and().eq("contentId", contentId).and()
                            .eq("sessionId", sessionId).and().eq("time", time).queryForFirst();
                    // A missing slot and a slot without a note both become "", so subscribers
                    // never receive a null note.
                    String note = slot == null || slot.getNote() == null ? "" : slot.getNote();
                    EventBus.getDefault().post(new QueryForNoteEvent(note));
                } catch (Exception e) {
                    Log.e(e);
                }
            }
        });
    }

    /** Posts the cached organisation, or null if it is not cached */
    public static void queryForOrganisation(final String organisationId) {
        ContextService.getsDatabaseQueryHandler().post(new Runnable() {
            @Override
            public void run() {
                try {
                    EventBus.getDefault().post(new QueryForOrganisationEvent(ContextService.getOrganisationsDao().queryForId(organisationId)));
                } catch (Exception e) {
                    Log.e(e);
                }
            }
        });
    }

    /** Posts the cached sessions of a parents' evening feed item */
    public static void queryPemSessionsFromContentId(final String contentId) {
        ContextService.getsDatabaseQueryHandler().post(new Runnable() {
            @Override
            public void run() {
                try {
                    // The sessions' pemId column is matched against the content id of the feed
                    // item.
                    List<PemSession> sessions = ContextService.getPemSessionsDao().queryBuilder().where().eq("pemId", contentId).query();
                    EventBus.getDefault().post(new QueryPemSessionsFromContentId(sessions));
                } catch (Exception e) {
                    Log.e(e);
                }
            }
        });
    }

    /** Deletes the cached slots of a teacher in a session; only the one at that time if time is not null */
    @WorkerThread
    public static void deleteSlots(String teacherId, String contentId, String sessionId, String time) throws SQLException, ContextService.ServiceMissingException {
        DeleteBuilder<PemSlot, Integer> builder = ContextService.getPemSlotsDao().deleteBuilder();
        Where<PemSlot, Integer> where = builder.where().eq("teacherId", teacherId).and().eq("contentId", contentId).and().eq("sessionId", sessionId);
        // With a null time, every slot of that teacher for this content and session is removed.
        // With a time, only the matching slot is removed.
        if (time != null) {
            where.and().eq("time", time);
        }
        // The delete runs only here; the builder's conditions are all set beforehand. The returned
        // row count is ignored.
        builder.delete();
    }

    @WorkerThread
    public static void saveSlots(List<PemSlot> slots) throws SQLException, ContextService.ServiceMissingException {
        // Each slot is saved on its own, so an exception partway through leaves the earlier slots
        // saved and the rest unsaved.
        for (PemSlot slot : slots) {
            slot.createOrUpdate();
        }
    }

    /**
     * callSuper = true makes equals and hashCode include TrackableEvent's fields, such as the
     * trackable id, as well as the session.
     */
    @Data
    @EqualsAndHashCode(callSuper = true)
    public static class QueryForSessionByIdEvent extends TrackableEvent {
        PemSession session;

        public QueryForSessionByIdEvent(PemSession session) {
            this.session = session;
        }
    }

    @Data
    @EqualsAndHashCode(callSuper = true)
    public static class QueryForSlotsEvent extends TrackableEvent {
        List<PemSlot> slots;

        public QueryForSlotsEvent(List<PemSlot> slots) {
            this.slots = slots;
        }
    }

    @Data
    public static class QueryForNoteEvent {
        String note;

        public QueryForNoteEvent(String note) {
            this.note = note;
        }
    }

    @Data
    public static class QueryForOrganisationEvent {
        Organisation organisation;

        public QueryForOrganisationEvent(Organisation organisation) {
            this.organisation = organisation;
        }
    }

    @Data
    public static class QueryPemSessionsFromContentId {
        List<PemSession> pemSessions;

        public QueryPemSessionsFromContentId(List<PemSession> pemSessions) {
            this.pemSessions = pemSessions;
        }
    }
}
