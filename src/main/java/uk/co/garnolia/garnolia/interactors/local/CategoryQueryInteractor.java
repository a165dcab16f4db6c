/*
 * Reads cached feeds, forms and linked children from the local ORMLite database and delivers each
 * result as an EventBus event instead of returning it. Every public method posts a Runnable to the
 * database query handler and returns at once. The event carries the request's key (category or
 * id), so a subscriber can tell its own answer from another request's. queryFeeds and
 * queryForLinkedChildren post nothing when their query fails. The three lookups by id catch the
 * failure, keep a null result and still post.
 */
package uk.co.garnolia.garnolia.interactors.local;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import de.greenrobot.event.EventBus;

import java.util.List;

import lombok.Data;
import uk.co.garnolia.garnolia.data.orm.models.Feed;
import uk.co.garnolia.garnolia.data.orm.models.Form;
import uk.co.garnolia.garnolia.data.orm.models.LinkedChild;
import uk.co.garnolia.garnolia.service.ContextService;
import uk.co.garnolia.garnolia.utils.Log;

public class CategoryQueryInteractor {

    /** Posts the cached feeds of a category (7 starred, 8 deleted), newest first */
    public static void queryFeeds(final int category) {
        // The query runs on the database handler's thread, so callers on the UI thread never
        // block. The event is posted from that thread, so a subscriber must use a main-thread
        // event method before it touches views.
        ContextService.getsDatabaseQueryHandler().post(new Runnable() {
            @Override
            public void run() {
                try {
                    QueryBuilder<Feed, String> builder = ContextService.getFeedsDao().queryBuilder();
                    Where<Feed, String> where = builder.where();
                    // Categories 7 and 8 are filters, not stored category values. 7 matches
                    // starred feeds of any category, and 8 matches archived feeds of any category.
                    // Any other value, for example 3, becomes category = 3 AND archived = 0, so
                    // archived feeds show only under 8.
                    if (category == 7) {
                        where.eq("starred", 1).and().eq("archived", 0);
                    } else if (category == 8) {
                        where.eq("archived", 1);
                    } else {
                        where.eq("category", category).and().eq("archived", 0);
                    }
                    // Passing false sorts descending, so the largest createdTs comes first.
                    builder.orderBy("createdTs", false);

                    // The event is only reached when the query succeeds, so a failed query leaves
                    // subscribers for this category with no event.
                    EventBus.getDefault().post(new QueryForFeedsByCategoryEvent(category, builder.query()));
                } catch (Exception e) {
                    Log.e(e);
                }
            }
        });
    }

    /** Posts the cached feed, or null if it is not cached */
    public static void queryForFeedById(final String id) {
        ContextService.getsDatabaseQueryHandler().post(new Runnable() {
            @Override
            public void run() {
                // The feed stays null when the lookup throws, so the event is posted either way. A
                // subscriber cannot tell a feed that is not cached from a query that failed.
                Feed feed = null;
                try {
                    feed = ContextService.getFeedsDao().queryForId(id);
                } catch (Exception e) {
                    Log.e(e);
                }
                EventBus.getDefault().post(new QueryForFeedByIdEvent(id, feed));
            }
        });
    }

    /** Posts the cached form of a feed, or null if it is not cached */
    public static void queryForFormById(final String feedId) {
        ContextService.getsDatabaseQueryHandler().post(new Runnable() {
            @Override
            public void run() {
                Form form = getFormForFeed(feedId);
                // a form sent from here is cached without its answers: the server's completed form has them
                EventBus.getDefault().post(new QueryForFormByIdEvent(feedId, form != null && form.isCompleted() ? null : form));
            }
        });
    }

    /** Posts the cached form and feed of a feed id, each null if not cached */
    public static void queryForFormAndFeedById(final String feedId) {
        ContextService.getsDatabaseQueryHandler().post(new Runnable() {
            @Override
            public void run() {
                // Unlike queryForFormById, this passes a completed form through unchanged. The
                // form and the feed are looked up independently, so either can be null while the
                // other is set.
                Form form = getFormForFeed(feedId);
                Feed feed = null;
                try {
                    feed = ContextService.getFeedsDao().queryForId(feedId);
                } catch (Exception e) {
                    Log.e(e);
                }
                EventBus.getDefault().post(new QueryForFormAndFeedByIdEvent(feedId, form, feed));
            }
        });
    }

    public static void queryForLinkedChildren() {
        ContextService.getsDatabaseQueryHandler().post(new Runnable() {
            @Override
            public void run() {
                try {
                    EventBus.getDefault().post(new QueryForLinkedChildrenEvent(ContextService.getLinkedChildDao().queryForAll()));
                } catch (Exception e) {
                    Log.e(e);
                }
            }
        });
    }

    // On the database thread: the form of a feed, with its widgets loaded so that the UI can read them
    private static Form getFormForFeed(String feedId) {
        try {
            // queryForFirst returns only the first matching row, so if several forms share a
            // feedId, the others are never returned.
            Form form = ContextService.getFormsDao().queryBuilder().where().eq("feedId", feedId).queryForFirst();
            if (form != null) {
                form.getWidgets();
            }
            return form;
        } catch (Exception e) {
            Log.e(e);
            return null;
        }
    }

    @Data
    public static class QueryForFeedsByCategoryEvent {
        int category;
        List<Feed> feeds;

        public QueryForFeedsByCategoryEvent(int category, List<Feed> feeds) {
            this.category = category;
            this.feeds = feeds;
        }
    }

    @Data
    public static class QueryForFeedByIdEvent {
        String id;
        Feed feed;

        public QueryForFeedByIdEvent(String id, Feed feed) {
            this.id = id;
            this.feed = feed;
        }
    }

    @Data
    public static class QueryForFormByIdEvent {
        String id;
        Form form;

        public QueryForFormByIdEvent(String id, Form form) {
            this.id = id;
            this.form = form;
        }
    }

    @Data
    public static class QueryForFormAndFeedByIdEvent {
        String id;
        Form form;
        Feed feed;

        public QueryForFormAndFeedByIdEvent(String id, Form form, Feed feed) {
            this.id = id;
            this.form = form;
            this.feed = feed;
        }
    }

    @Data
    public static class QueryForLinkedChildrenEvent {
        List<LinkedChild> linkedChildren;

        public QueryForLinkedChildrenEvent(List<LinkedChild> linkedChildren) {
            this.linkedChildren = linkedChildren;
        }
    }
}
