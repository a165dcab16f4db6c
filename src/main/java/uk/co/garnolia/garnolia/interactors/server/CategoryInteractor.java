/*
 * Sends the app's feed, form and absence requests to the server and stores what comes back. Each
 * public method builds a StandardCallbackRunnable and posts it to the shared server query handler.
 * When the session is ready, onRequestReady sends the PMService call. onSuccessfulResponse then
 * saves the returned models with createOrUpdate inside a DatabaseQueryRunnable and posts a success
 * event on the default EventBus; problems are reported through the error event given to the
 * runnable's constructor, via fireError. The ById variants first load Feed rows from the local DAO
 * and then hand them to the list-based method.
 */
package uk.co.garnolia.garnolia.interactors.server;

import android.support.annotation.IntRange;

import com.j256.ormlite.stmt.QueryBuilder;

import de.greenrobot.event.EventBus;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import retrofit.client.Response;

import uk.co.garnolia.garnolia.R;
import uk.co.garnolia.garnolia.data.api.PMService;
import uk.co.garnolia.garnolia.data.api.bodys.request.ArchiveFeedItemRequestBody;
import uk.co.garnolia.garnolia.data.api.bodys.request.CreateAbsenceRequestBody;
import uk.co.garnolia.garnolia.data.api.bodys.request.FetchAbsencesRequestBody;
import uk.co.garnolia.garnolia.data.api.bodys.request.FetchFeedItemRequestBody;
import uk.co.garnolia.garnolia.data.api.bodys.request.FetchFeedRequestBody;
import uk.co.garnolia.garnolia.data.api.bodys.request.FetchFormRequestBody;
import uk.co.garnolia.garnolia.data.api.bodys.request.FetchLinkedChildrenRequestBody;
import uk.co.garnolia.garnolia.data.api.bodys.request.ReadFeedItemRequestBody;
import uk.co.garnolia.garnolia.data.api.bodys.request.SaveFormRequestBody;
import uk.co.garnolia.garnolia.data.api.bodys.request.StarFeedItemRequestBody;
import uk.co.garnolia.garnolia.data.api.bodys.response.FetchAbsencesResponseBody;
import uk.co.garnolia.garnolia.data.api.bodys.response.FetchFeedResponseBody;
import uk.co.garnolia.garnolia.data.api.bodys.response.FetchFormResponseBody;
import uk.co.garnolia.garnolia.data.api.bodys.response.FetchLinkedChildrenResponseBody;
import uk.co.garnolia.garnolia.data.api.bodys.response.SaveFormResponseBody;
import uk.co.garnolia.garnolia.data.orm.models.Absence;
import uk.co.garnolia.garnolia.data.orm.models.Feed;
import uk.co.garnolia.garnolia.data.orm.models.Form;
import uk.co.garnolia.garnolia.data.orm.models.LinkedChild;
import uk.co.garnolia.garnolia.data.orm.models.PendingArchivedFeedItem;
import uk.co.garnolia.garnolia.interactors.common.CallbackRunnable;
import uk.co.garnolia.garnolia.interactors.common.DatabaseQueryRunnable;
import uk.co.garnolia.garnolia.interactors.common.ErrorEvent;
import uk.co.garnolia.garnolia.interactors.common.StandardCallbackRunnable;
import uk.co.garnolia.garnolia.interactors.common.TrackableEvent;
import uk.co.garnolia.garnolia.interactors.local.CategoryQueryInteractor;
import uk.co.garnolia.garnolia.service.ContextService;
import uk.co.garnolia.garnolia.utils.CategoryUtils;
import uk.co.garnolia.garnolia.utils.Log;
import uk.co.garnolia.garnolia.utils.StringUtils;
import uk.co.garnolia.garnolia.utils.network.NetworkUtils;

/**
 * Has no instance state; each call captures its arguments as final locals inside its own anonymous
 * runnables, so calls do not share data.
 */
public class CategoryInteractor
{
    //
    // Fetch Feeds
    //

    public static void fetchFeeds(int category, int offset)
    {
        // Categories 1 to 5 use the generic path with archived set to -1, 7 means starred and 8
        // means archived. Any other value, such as 6, falls through every branch and sends no
        // request and posts no event.
        if (category == 1
                || category == 2
                || category == 3
                || category == 4
                || category == 5)
        {
            // An archived value of -1 makes the request leave out the archived flag (see the check
            // in onRequestReady).
            fetchFeeds(category, offset, -1);
        }
        else if (category == 7)
        {
            fetchStarredFeeds(offset);
        }
        else if (category == 8)
        {
            fetchArchivedFeeds(offset);
        }
    }

    public static void fetchStarredFeeds(int offset)
    {
        // Starred feeds use category 7 only to pick the server filter; no archived flag is sent.
        fetchFeeds(7, offset, -1);
    }

    public static void fetchArchivedFeeds(int offset)
    {
        // Archived feeds are filtered by category 8 and also send archived = 1 explicitly.
        fetchFeeds(8, offset, 1);
    }

    /**
     * category selects the server filter, offset pages through results, and archived is -1 (not
     * sent), 0 or 1.
     */
    private static void fetchFeeds(final int category, final int offset, final int archived)
    {
        // The filter is worked out once on the calling thread and captured, so the request sends
        // exactly one filter string.
        final String filter = CategoryUtils.getServerFilter(category);
        // The error event holds category, offset and archived so a subscriber can tell which page
        // of which list failed.
        CallbackRunnable<FetchFeedResponseBody> runnable = new StandardCallbackRunnable<FetchFeedResponseBody>
                (new FetchFeedsErrorEvent(category, offset, archived))
        {
            @Override
            public void onRequestReady(String sid, PMService service, PMService loggingService)
            {
                // Only 0 or 1 is sent as the archived flag; any other value, for example -1, uses
                // the constructor without it.
                if (archived == 1 || archived == 0)
                {
                    service.fetchFeeds(new FetchFeedRequestBody(getUuid(sid), getAppSessionId(sid), offset, new String[]{filter}, archived), this);
                }
                else
                {
                    service.fetchFeeds(new FetchFeedRequestBody(getUuid(sid), getAppSessionId(sid), offset, new String[]{filter}), this);
                }
            }

            @Override
            public void onSuccessfulResponse(final FetchFeedResponseBody fetchFeedResponseBody,
                                             Response response) throws ContextService.ServiceMissingException
            {
                // A null body is reported as noData. A non-null body with an empty list still
                // posts a success event, with an empty list.
                if (fetchFeedResponseBody != null)
                {
                    new DatabaseQueryRunnable(getErrorEvent())
                    {
                        @Override
                        public void safeRun() throws SQLException, ContextService.ServiceMissingException
                        {
                            List<Feed> feeds = fetchFeedResponseBody.getFeed();

                            for (Feed feed : feeds)
                            {
                                // For category 5 only, a subject made up entirely of the
                                // invitation sentence is replaced by the quoted name. For example,
                                // "You have been invited to 'Chess Club'" becomes "Chess Club".
                                // Because matches() needs the whole string to match, a subject
                                // with text after the closing quote is left unchanged.
                                if (category == 5)
                                {
                                    String pattern = "You have been invited to '(.*?)'";

                                    if (feed.getSubject().matches(pattern))
                                    {
                                        feed.setSubject(feed.getSubject().replaceAll(pattern, "$1"));
                                    }
                                }

                                // Each feed is stored before the event is posted, so subscribers
                                // that read the database after the event see the new rows.
                                feed.createOrUpdate();
                            }

                            // The posted list is the same list that was stored, including any
                            // rewritten subjects.
                            EventBus.getDefault().post(new FetchFeedsSuccessEvent(category, offset, archived, feeds));
                        }
                    };
                }
                else
                {
                    fireError(ContextService.getInstance().getString(R.string.noData));
                }
            }
        };
        // Analytics name and logging label are set before the runnable is posted, so they apply to
        // this request.
        runnable.setAnalyticsName("/api/ApiFetchFeed");
        runnable.setLogging("fetchFeeds()");
        // The runnable only sends its request once onRequestReady receives a sid; uuid and app
        // session id are both taken from that sid.
        ContextService.getServerQueryHandler().post(runnable);
    }

    //
    // Fetch Feed By Id
    //

    public static void fetchFeedById(final String feedId)
    {
        CallbackRunnable<FetchFeedResponseBody> runnable = new StandardCallbackRunnable<FetchFeedResponseBody>(new FetchFeedByIdErrorEvent(feedId))
        {
            @Override
            public void onRequestReady(String sid, PMService service, PMService loggingService)
            {
                service.fetchFeedItem(new FetchFeedItemRequestBody(getUuid(sid), getAppSessionId(sid), feedId), this);
            }

            @Override
            public void onSuccessfulResponse(final FetchFeedResponseBody fetchFeedResponseBody, Response response)
            {
                // Unlike fetchFeeds, a null body is not treated as an error: a success event with
                // an empty list is posted, so subscribers must handle an empty result.
                if (fetchFeedResponseBody != null)
                {
                    new DatabaseQueryRunnable(getErrorEvent())
                    {
                        @Override
                        public void safeRun() throws SQLException, ContextService.ServiceMissingException
                        {
                            for (Feed feed : fetchFeedResponseBody.getFeed())
                            {
                                feed.createOrUpdate();
                            }

                            // The event carries the requested id along with the returned feeds, so
                            // a subscriber can match it to its own request.
                            EventBus.getDefault().post(new FetchFeedByIdSuccessEvent(feedId, fetchFeedResponseBody.getFeed()));
                        }
                    };
                }
                else
                {
                    EventBus.getDefault().post(new FetchFeedByIdSuccessEvent(feedId, new ArrayList<Feed>()));
                }
            }
        };
        runnable.setAnalyticsName("/api/ApiFetchFeedItem");
        runnable.setLogging("fetchFeedItem()");
        ContextService.getServerQueryHandler().post(runnable);
    }

    //
    // Star Items
    //

    public static void starItems(Feed selectedItem)
    {
        // With starred set to -1, the single item's star state is toggled.
        List<Feed> list = new ArrayList<Feed>();
        list.add(selectedItem);
        starItems(list, -1);
    }

    public static void starItemsById(final List<String> selectedId)
    {
        // No error event is given, so this database step has no item-specific error event to
        // report with.
        new DatabaseQueryRunnable(null)
        {
            @Override
            public void safeRun() throws SQLException, ContextService.ServiceMissingException
            {
                QueryBuilder<Feed, String> feedStringQueryBuilder = ContextService.getFeedsDao().queryBuilder();
                // Rows are loaded with an ORMLite IN query on id. Only ids found locally are
                // starred, and each is toggled from its stored value.
                starItems(feedStringQueryBuilder.where().in("id", selectedId).query(), -1);
            }
        };
    }

    /**
     * starred set to -1 toggles each item on its own. Any other value is sent unchanged for every
     * item.
     */
    public static void starItems(final List<Feed> selectedItems, int starred)
    {
        final List<StarFeedItemRequestBody.StarFeedItemRequestBodyItem> list = new ArrayList<StarFeedItemRequestBody.StarFeedItemRequestBodyItem>();

        if (starred == -1)
        {
            for (Feed feed : selectedItems)
            {
                // A stored starred value of 1 is sent as 0. Any other value, for example 0, is
                // sent as 1.
                list.add(new StarFeedItemRequestBody.StarFeedItemRequestBodyItem(feed.getId(), feed.getStarred() == 1 ? 0 : 1));
            }
        }
        else
        {
            for (Feed feed : selectedItems)
            {
                list.add(new StarFeedItemRequestBody.StarFeedItemRequestBodyItem(feed.getId(), starred));
            }
        }

        // The request items are built on the calling thread before posting. There is no empty
        // check here, so an empty selection still sends a request.
        CallbackRunnable<FetchFeedResponseBody> runnable = new StandardCallbackRunnable<FetchFeedResponseBody>(new StarItemsErrorEvent(selectedItems))
        {
            @Override
            public void onRequestReady(String sid, PMService service, PMService loggingService)
            {
                service.starFeeds(new StarFeedItemRequestBody(getUuid(sid), getAppSessionId(sid), list.toArray(new StarFeedItemRequestBody.StarFeedItemRequestBodyItem[list.size()])), this);
            }

            @Override
            public void onSuccessfulResponse(final FetchFeedResponseBody fetchFeedResponseBody, Response response)
            {
                // When the body is null, nothing is stored and no event is posted from this
                // method.
                if (fetchFeedResponseBody != null)
                {
                    new DatabaseQueryRunnable(getErrorEvent())
                    {
                        @Override
                        public void safeRun() throws SQLException, ContextService.ServiceMissingException
                        {
                            List<Feed> feeds = fetchFeedResponseBody.getFeed();

                            for (Feed feed : feeds)
                            {
                                feed.createOrUpdate();
                            }

                            // The event carries both the selection as passed in and the feeds the
                            // server returned.
                            EventBus.getDefault().post(new StarItemsSuccessEvent(selectedItems, feeds));
                        }
                    };
                }
            }
        };
        runnable.setAnalyticsName("/api/ApiStarFeedItem");
        runnable.setLogging("starFeeds()");
        ContextService.getServerQueryHandler().post(runnable);
    }

    //
    // Archive Items
    //

    public static void archiveItems(Feed selectedItem)
    {
        // Wraps one feed so that its archived state is toggled.
        List<Feed> list = new ArrayList<Feed>();
        list.add(selectedItem);
        archiveItems(list);
    }

    public static void archiveItemsById(final List<String> selectedId)
    {
        // No error event is given to this database step.
        new DatabaseQueryRunnable(null)
        {
            @Override
            public void safeRun() throws SQLException, ContextService.ServiceMissingException
            {
                QueryBuilder<Feed, String> feedStringQueryBuilder = ContextService.getFeedsDao().queryBuilder();
                List<Feed> feeds = feedStringQueryBuilder.where().in("id", selectedId).query();
                // Only ids found in the local Feeds table are archived, each toggled from its
                // stored archived value.
                archiveItems(feeds);
            }
        };
    }

    /**
     * Unlike starring and reading, archiving sends one request per item. Three selected feeds give
     * three runnables, three requests, and up to three success events. Each event carries the
     * whole selection but only that response's feeds.
     */
    public static void archiveItems(final List<Feed> selectedItems)
    {
        // PendingArchivedFeedItem is used here only to pair each id with its new archived value;
        // nothing in this method stores it.
        List<PendingArchivedFeedItem> list = new ArrayList<PendingArchivedFeedItem>();

        for (Feed feed : selectedItems)
        {
            // A stored archived value of 1 becomes 0. Any other value becomes 1.
            list.add(new PendingArchivedFeedItem(feed.getId(), feed.getArchived() == 1 ? 0 : 1));
        }

        for (final PendingArchivedFeedItem feedItem : list)
        {
            // Every per-item runnable reports errors with the same full selection list.
            CallbackRunnable<FetchFeedResponseBody> runnable = new StandardCallbackRunnable<FetchFeedResponseBody>(new ArchiveItemsErrorEvent(selectedItems))
            {
                @Override
                public void onRequestReady(String sid, PMService service, PMService loggingService)
                {
                    service.archiveFeeds(new ArchiveFeedItemRequestBody(getUuid(sid), getAppSessionId(sid), feedItem.getId(), feedItem.getArchived()), this);
                }

                @Override
                public void onSuccessfulResponse(final FetchFeedResponseBody fetchFeedResponseBody, Response response)
                {
                    if (fetchFeedResponseBody != null)
                    {
                        new DatabaseQueryRunnable(getErrorEvent())
                        {
                            @Override
                            public void safeRun() throws SQLException, ContextService.ServiceMissingException
                            {
                                for (Feed feed : fetchFeedResponseBody.getFeed())
                                {
                                    feed.createOrUpdate();
                                }

                                EventBus.getDefault().post(new ArchiveItemsSuccessEvent(selectedItems, fetchFeedResponseBody.getFeed()));
                            }
                        };
                    }
                }
            };
            runnable.setAnalyticsName("/api/ApiArchiveFeedItem");
            runnable.setLogging("archiveFeeds()");
            ContextService.getServerQueryHandler().post(runnable);
        }
    }

    //
    // Read Items
    //

    public static void readItems(final Feed selectedItem)
    {
        // Wraps one feed so its read state is toggled.
        final List<Feed> feeds = new ArrayList<Feed>();
        feeds.add(selectedItem);
        readItems(feeds);
    }

    public static void readItemsById(final List<String> selectedId)
    {
        // No error event is given to this database step.
        new DatabaseQueryRunnable(null)
        {
            @Override
            public void safeRun() throws SQLException, ContextService.ServiceMissingException
            {
                QueryBuilder<Feed, String> feedStringQueryBuilder = ContextService.getFeedsDao().queryBuilder();
                List<Feed> feeds = feedStringQueryBuilder.where().in("id", selectedId).query();
                // Only ids found locally are toggled, each from its stored read value.
                readItems(feeds);
            }
        };
    }

    public static void readItems(final List<Feed> selectedItems)
    {
        final List<ReadFeedItemRequestBody.ReadFeedItemRequestBodyItem> readFeedItemRequestBodyItems = new ArrayList<ReadFeedItemRequestBody.ReadFeedItemRequestBodyItem>();

        for (Feed selectedItem : selectedItems)
        {
            // A stored read value of 1 is sent as 0. Any other value is sent as 1.
            readFeedItemRequestBodyItems.add(new ReadFeedItemRequestBody.ReadFeedItemRequestBodyItem(selectedItem.getId(), selectedItem.getRead() == 1 ? 0 : 1));
        }

        internalReadItems(selectedItems, readFeedItemRequestBodyItems);
    }

    public static void readItems(Feed selectedItem, @IntRange(from = 0, to = 1) final int readFlag)
    {
        final List<Feed> feeds = new ArrayList<Feed>();
        feeds.add(selectedItem);
        readItems(feeds, readFlag);
    }

    /**
     * Every item is sent with the same readFlag, whatever its current state.
     */
    public static void readItems(final List<Feed> selectedItems, @IntRange(from = 0, to = 1) final int readFlag)
    {
        final List<ReadFeedItemRequestBody.ReadFeedItemRequestBodyItem> readFeedItemRequestBodyItems = new ArrayList<ReadFeedItemRequestBody.ReadFeedItemRequestBodyItem>();

        for (Feed selectedItem : selectedItems)
        {
            readFeedItemRequestBodyItems.add(new ReadFeedItemRequestBody.ReadFeedItemRequestBodyItem(selectedItem.getId(), readFlag));
        }

        internalReadItems(selectedItems, readFeedItemRequestBodyItems);
    }

    /**
     * Shared by all readItems overloads. It sends one batched request for every item; items is
     * used only for the error event.
     */
    private static void internalReadItems(final List<Feed> items, final List<ReadFeedItemRequestBody.ReadFeedItemRequestBodyItem> readFeedItemRequestBodyItems)
    {
        // A null or empty item list returns at once, with no request and no event.
        if (readFeedItemRequestBodyItems == null || readFeedItemRequestBodyItems.size() == 0)
        {
            return;
        }

        CallbackRunnable<FetchFeedResponseBody> runnable = new StandardCallbackRunnable<FetchFeedResponseBody>(new ReadItemsErrorEvent(items))
        {
            @Override
            public void onRequestReady(String sid, PMService service, PMService loggingService)
            {
                // The item list is turned into an array when the request is sent, sized exactly to
                // the list.
                service.readFeeds(new ReadFeedItemRequestBody(getUuid(sid), getAppSessionId(sid), readFeedItemRequestBodyItems.toArray(new ReadFeedItemRequestBody.ReadFeedItemRequestBodyItem[readFeedItemRequestBodyItems.size()])), this);
            }

            @Override
            public void onSuccessfulResponse(final FetchFeedResponseBody fetchFeedResponseBody, Response response)
            {
                if (fetchFeedResponseBody != null)
                {
                    new DatabaseQueryRunnable(getErrorEvent())
                    {
                        @Override
                        public void safeRun() throws SQLException, ContextService.ServiceMissingException
                        {
                            for (Feed feed : fetchFeedResponseBody.getFeed())
                            {
                                feed.createOrUpdate();
                            }

                            // The event holds only the server's feeds, not the original selection.
                            EventBus.getDefault().post(new ReadItemsSuccessEvent(fetchFeedResponseBody.getFeed()));

                            // The badges and message refresh is started only after the read rows
                            // are stored and the event is posted.
                            LoginInteractor.getBadgesAndMotd();
                        }
                    };
                }
            }
        };
        runnable.setAnalyticsName("/api/ApiReadFeedItem");
        runnable.setLogging("readFeeds()");
        ContextService.getServerQueryHandler().post(runnable);
    }

    //
    // Fetch Linked Children
    //

    public static void fetchLinkedChildren()
    {
        // Takes no arguments, so its error and success events carry no request details.
        CallbackRunnable<FetchLinkedChildrenResponseBody> callback = new StandardCallbackRunnable<FetchLinkedChildrenResponseBody>(new FetchLinkedChildrenErrorEvent())
        {
            @Override
            public void onRequestReady(String sid, PMService service, PMService loggingService) throws ContextService.ServiceMissingException
            {
                service.fetchLinkedChildren(new FetchLinkedChildrenRequestBody(getUuid(sid), getAppSessionId(sid)), this);
            }

            @Override
            public void onSuccessfulResponse(final FetchLinkedChildrenResponseBody fetchLinkedChildrenResponseBody, Response response) throws ContextService.ServiceMissingException
            {
                // An empty data list is reported as noData. Only the first data entry is read when
                // there are several.
                if (fetchLinkedChildrenResponseBody.getData().size() > 0)
                {
                    new DatabaseQueryRunnable(getErrorEvent())
                    {
                        @Override
                        public void safeRun() throws SQLException, ContextService.ServiceMissingException
                        {
                            FetchLinkedChildrenResponseBody.FetchLinkedChildrenResponseBodyData fetchLinkedChildrenResponseBodyData = fetchLinkedChildrenResponseBody.getData().get(0);
                            // Every linked child in the first data entry is stored.
                            LinkedChild[] linkedChildren = fetchLinkedChildrenResponseBodyData.getLinkedChildren();

                            for (LinkedChild linkedChild : linkedChildren)
                            {
                                linkedChild.createOrUpdate();
                            }

                            // Arrays.asList wraps the same array that was just stored, so the
                            // event holds those instances.
                            EventBus.getDefault().post(new FetchLinkedChildrenSuccessEvent(Arrays.asList(linkedChildren)));
                        }
                    };
                }
                else
                {
                    fireError(ContextService.getInstance().getString(R.string.noData));
                }
            }
        };
        callback.setAnalyticsName("/api/ApiFetchLinkedChildren");
        callback.setLogging("fetchLinkedChildren()");
        ContextService.getServerQueryHandler().post(callback);
    }

    //
    // Fetch Absences
    //

    public static void fetchAbsences(final String childId)
    {
        // childId is copied into both the error and success events so a subscriber can match
        // results per child.
        CallbackRunnable<FetchAbsencesResponseBody> callback = new StandardCallbackRunnable<FetchAbsencesResponseBody>(new FetchAbsencesErrorEvent(childId))
        {
            @Override
            public void onRequestReady(String sid, PMService service, PMService loggingService) throws ContextService.ServiceMissingException
            {
                service.fetchAbsences(new FetchAbsencesRequestBody(getUuid(sid), getAppSessionId(sid), childId), this);
            }

            @Override
            public void onSuccessfulResponse(final FetchAbsencesResponseBody fetchAbsencesResponseBody, Response response) throws ContextService.ServiceMissingException
            {
                // An empty data list is reported as noData. Otherwise only the first entry's
                // absences are used.
                if (fetchAbsencesResponseBody.getData().size() > 0)
                {
                    new DatabaseQueryRunnable(getErrorEvent())
                    {
                        @Override
                        public void safeRun() throws SQLException, ContextService.ServiceMissingException
                        {
                            FetchAbsencesResponseBody.FetchAbsencesResponseBodyData fetchAbsencesResponseBodyData = fetchAbsencesResponseBody.getData().get(0);
                            Absence[] absences = fetchAbsencesResponseBodyData.getAbsences();

                            for (Absence absence : absences)
                            {
                                // Absences are stored through the model's own createOrUpdate,
                                // whereas createAbsence uses the Absences DAO directly.
                                absence.createOrUpdate();
                            }

                            // The list posted is backed by the array that was just stored.
                            EventBus.getDefault().post(new FetchAbsencesSuccessEvent(childId, Arrays.asList(absences)));
                        }
                    };
                }
                else
                {
                    fireError(ContextService.getInstance().getString(R.string.noData));
                }
            }
        };
        callback.setAnalyticsName("/api/ApiFetchAbsenceRequests");
        callback.setLogging("fetchAbsences()");
        ContextService.getServerQueryHandler().post(callback);
    }

    //
    // Create Absence
    //

    public static void createAbsence(final String studentId, final String startDate, final String reason,
                                     final int length, final String timeOfDay, final String additionalInfo, final String trackableId)
    {
        // trackableId goes onto the error event here and onto the success event below, so the
        // caller can match either result to the request it made.
        CallbackRunnable<FetchAbsencesResponseBody> callback = new StandardCallbackRunnable<FetchAbsencesResponseBody>
                ((ErrorEvent) new CreateAbsencesErrorEvent().setTrackableId(trackableId))
        {
            @Override
            public void onRequestReady(String sid, PMService service, PMService loggingService) throws ContextService.ServiceMissingException
            {
                // All absence fields are passed to the request body unchanged; no validation is
                // done here.
                service.createAbsence(new CreateAbsenceRequestBody(getUuid(sid), getAppSessionId(sid),
                        studentId, startDate, reason, length, timeOfDay, additionalInfo), this);
            }

            @Override
            public void onSuccessfulResponse(final FetchAbsencesResponseBody fetchAbsencesResponseBody, Response response) throws ContextService.ServiceMissingException
            {
                // The server answers with absence data; an empty data list is reported as noData.
                if (fetchAbsencesResponseBody.getData().size() > 0)
                {
                    new DatabaseQueryRunnable(getErrorEvent())
                    {
                        @Override
                        public void safeRun() throws SQLException, ContextService.ServiceMissingException
                        {
                            FetchAbsencesResponseBody.FetchAbsencesResponseBodyData fetchAbsencesResponseBodyData = fetchAbsencesResponseBody.getData().get(0);
                            Absence[] absences = fetchAbsencesResponseBodyData.getAbsences();

                            for (Absence absence : absences)
                            {
                                // Stored through the Absences DAO rather than the model's
                                // createOrUpdate.
                                ContextService.getAbsencesDao().createOrUpdate(absence);
                            }

                            CreateAbsencesSuccessEvent successEvent = new CreateAbsencesSuccessEvent(Arrays.asList(absences));
                            // The trackable id is set after construction because the constructor
                            // takes only the absences.
                            successEvent.setTrackableId(trackableId);
                            EventBus.getDefault().post(successEvent);
                        }
                    };
                }
                else
                {
                    fireError(ContextService.getInstance().getString(R.string.noData));
                }
            }
        };
        callback.setAnalyticsName("/api/ApiCreateAbsence");
        callback.setLogging("createAbsence()");
        ContextService.getServerQueryHandler().post(callback);
    }

    //
    // Save Form
    //

    public static void saveForm(final String originalFeedId, final HashMap<String, String> formResults, final SaveFormSuccessEvent successEvent, final SaveFormErrorEvent errorEvent)
    {
        // Keeps only the text after the last underscore, as long as something follows it. For
        // example, "a_b_123" becomes "b_123" and then "123". "abc_" stays "abc_", and "a_b_" stops
        // at "b_". A null id stays null.
        String tempId = originalFeedId;

        if (tempId != null)
        {
            // The second condition stops the loop before it would strip down to an empty string at
            // a trailing underscore.
            while (tempId.indexOf("_") != -1 && tempId.indexOf("_") + 1 < tempId.length())
            {
                tempId = tempId.substring(tempId.indexOf("_") + 1);
            }
        }

        // A final copy is needed so the anonymous runnable can capture the trimmed id.
        final String cutDownFeedId = tempId;

        // The caller supplies both events, so it can create and track them before the call.
        CallbackRunnable<SaveFormResponseBody> callback = new StandardCallbackRunnable<SaveFormResponseBody>(errorEvent)
        {
            @Override
            public void onRequestReady(String sid, PMService service, PMService loggingService) throws ContextService.ServiceMissingException
            {
                try
                {
                    // The logged-in user's password is sent with the form results and the trimmed
                    // feed id.
                    service.saveForm(new SaveFormRequestBody(getUuid(sid), getAppSessionId(sid), cutDownFeedId, ContextService.getLoggedInUser().getPassword(), formResults), this);
                }
                catch (NetworkUtils.NotLoggedInException e)
                {
                    // When no user is logged in, no request is sent; the error event is fired with
                    // a login message instead.
                    fireError(ContextService.getInstance().getString(R.string.youAreNotAuthenticatedLogoutAndLoginAgain));
                    Log.e(e);
                }
            }

            @Override
            public void onSuccessfulResponse(SaveFormResponseBody saveFormResponseBody,
                                             Response response) throws ContextService.ServiceMissingException
            {
                // Exactly one data entry is required. Zero, several or null data are all reported
                // as noData.
                if (saveFormResponseBody.getData() != null && saveFormResponseBody.getData().size() == 1)
                {
                    SaveFormResponseBody.SaveFormResponseBodyData data = saveFormResponseBody.getData().get(0);

                    // The server can answer normally but say the save failed; that case gets its
                    // own error message.
                    if (!data.isSuccess())
                    {
                        fireError(ContextService.getInstance().getString(R.string.theFormWasNotSavedCorrectlyPleaseRetryLater));
                    }
                    else
                    {
                        // A one-time subscriber is registered before queryForFormAndFeedById is
                        // called, so it is already listening when the query's result event is
                        // posted.
                        EventBus.getDefault().register(new Object()
                        {
                            public void onEvent(final CategoryQueryInteractor.QueryForFormAndFeedByIdEvent event)
                            {
                                // The subscriber unregisters on the first
                                // QueryForFormAndFeedByIdEvent it receives, whatever its id. The
                                // id check below decides whether it acts.
                                EventBus.getDefault().unregister(this);

                                new DatabaseQueryRunnable(getErrorEvent())
                                {
                                    @Override
                                    public void safeRun() throws SQLException, ContextService.ServiceMissingException
                                    {
                                        // The local query uses the full original id, not the
                                        // trimmed one sent to the server, so the comparison uses
                                        // the same full id.
                                        if (event.getId().equals(originalFeedId))
                                        {
                                            if (event.getForm() != null)
                                            {
                                                // The stored form is marked completed and saved
                                                // again, so later fetchForm calls see it as
                                                // completed.
                                                event.getForm().setCompleted(true);
                                                event.getForm().createOrUpdate();
                                                successEvent.setForm(event.getForm());
                                            }

                                            if (event.getFeed() != null)
                                            {
                                                // Feed completion is an int flag, so 1 marks it
                                                // done; this matches the getCompleted() == 1 check
                                                // in fetchForm.
                                                event.getFeed().setCompleted(1);
                                                event.getFeed().createOrUpdate();
                                                successEvent.setFeed(event.getFeed());
                                            }

                                            // The success event is posted even when neither a form
                                            // nor a feed was found locally; both fields are then
                                            // left unset.
                                            EventBus.getDefault().post(successEvent);
                                        }
                                    }
                                };
                            }
                        });
                        CategoryQueryInteractor.queryForFormAndFeedById(originalFeedId);
                    }
                }
                else
                {
                    fireError(ContextService.getInstance().getString(R.string.noData));
                }
            }
        };
        callback.setAnalyticsName("/api/ApiFormsSaveResponse");
        callback.setLogging("saveForm()");
        ContextService.getServerQueryHandler().post(callback);

    }

    //
    // Fetch Form
    //

    public static void fetchForm(Feed feed)
    {
        // A null feed sends nothing and posts no event.
        if (feed != null)
        {
            // expired is true when the feed's read flag is 1. For example, an unread, incomplete
            // feed fetches the sent form, while a read one uses the completed-response endpoint.
            fetchForm(feed.getCompleted() == 1, feed.getRead() == 1 ? true : false, feed.getId());
        }
    }

    /**
     * The id is trimmed the same way as in saveForm; the trimmed id goes to the server, and the
     * full id is used for storage and events.
     */
    public static void fetchForm(final boolean completed, final boolean expired, final String originalFeedId)
    {
        String tempId = originalFeedId;

        if (tempId != null)
        {
            while (tempId.indexOf("_") != -1 && tempId.indexOf("_") + 1 < tempId.length())
            {
                tempId = tempId.substring(tempId.indexOf("_") + 1);
            }
        }

        final String cutDownFeedId = tempId;

        // The error event carries the full original feed id, not the trimmed one.
        CallbackRunnable<FetchFormResponseBody> callback = new StandardCallbackRunnable<FetchFormResponseBody>(new FetchFormErrorEvent().setId(originalFeedId))
        {
            @Override
            public void onRequestReady(String sid, PMService service, PMService loggingService) throws ContextService.ServiceMissingException
            {
                // Only a form that is neither completed nor expired uses the sent-item request.
                // Every other combination uses the completed-form request with the
                // FormsFetchResponse action.
                if (!completed && !expired)
                {
                    // Analytics and logging are set here, not before posting, because the label
                    // depends on which endpoint is chosen.
                    setAnalyticsName("/api/ApiFormsFetchSentItem");
                    setLogging("fetchIncompleteForm");
                    service.fetchForm(new FetchFormRequestBody(getUuid(sid), getAppSessionId(sid), cutDownFeedId, "FormsFetchSentItem"), this);
                }
                else
                {
                    setAnalyticsName("/api/ApiFormsFetchResponse");
                    setLogging("fetchCompletedForm");
                    service.fetchCompletedForm(new FetchFormRequestBody(getUuid(sid), getAppSessionId(sid), cutDownFeedId, "FormsFetchResponse"), this);
                }
            }

            @Override
            public void onSuccessfulResponse(final FetchFormResponseBody fetchFormResponseBody, Response response) throws ContextService.ServiceMissingException
            {
                // A non-blank err text from the server is passed on as the error message, even if
                // data is present.
                if (!StringUtils.isBlank(fetchFormResponseBody.getErr()))
                {
                    fireError(fetchFormResponseBody.getErr());
                }
                else
                {
                    // Exactly one data entry is required; otherwise noData is reported.
                    if (fetchFormResponseBody.getData() != null && fetchFormResponseBody.getData().size() == 1)
                    {
                        new DatabaseQueryRunnable(getErrorEvent())
                        {
                            @Override
                            public void safeRun() throws SQLException, ContextService.ServiceMissingException
                            {
                                Form form = fetchFormResponseBody.getData().get(0).getForm();
                                // The form is keyed by the full original feed id so later local
                                // lookups by that id find it.
                                form.setFeedId(originalFeedId);
                                // Every fetched form is stored as not completed, even one fetched
                                // through the completed-response endpoint.
                                form.setCompleted(false);
                                form.createOrUpdate();

                                // The event carries the full original id so subscribers can match
                                // it to the feed they asked for.
                                EventBus.getDefault().post(new FetchFormSuccessEvent(originalFeedId, form));
                            }
                        };
                    }
                    else
                    {
                        fireError(ContextService.getInstance().getString(R.string.noData));
                    }

                }
            }
        };
        ContextService.getServerQueryHandler().post(callback);
    }

    //
    // Event objects
    //

    /**
     * Fetch feeds
     */

    @EqualsAndHashCode(callSuper = true)
    @Data
    public static class FetchFeedsErrorEvent extends ErrorEvent
    {
        /**
         * These fields repeat the request's values; archived set to -1 means the flag was not
         * sent.
         */
        int category;
        int offset;
        int archived;

        public FetchFeedsErrorEvent(int category, int offset, int archived)
        {
            this.category = category;
            this.offset = offset;
            this.archived = archived;
        }
    }

    @Data
    public static class FetchFeedsSuccessEvent
    {
        int category;
        int offset;
        int archived;
        List<Feed> feeds;

        public FetchFeedsSuccessEvent(int category, int offset, int archived, List<Feed> feeds)
        {
            this.category = category;
            this.offset = offset;
            this.archived = archived;
            this.feeds = feeds;
        }
    }

    /**
     * Fetch feed by id
     */

    @Data
    public static class FetchFeedByIdSuccessEvent
    {
        /**
         * The id as requested, which is not necessarily an id found in the returned list.
         */
        String feedId;
        List<Feed> feeds;

        public FetchFeedByIdSuccessEvent(String feedId, List<Feed> feeds)
        {
            this.feedId = feedId;
            this.feeds = feeds;
        }
    }

    /**
     * callSuper = true makes Lombok's equals and hashCode also include the ErrorEvent fields.
     */
    @EqualsAndHashCode(callSuper = true)
    @Data
    public static class FetchFeedByIdErrorEvent extends ErrorEvent
    {
        String feedId;

        public FetchFeedByIdErrorEvent(String feedId)
        {
            this.feedId = feedId;
        }
    }

    /**
     * Star items
     */

    @EqualsAndHashCode(callSuper = true)
    @Data
    public static class StarItemsErrorEvent extends ErrorEvent
    {
        /**
         * The feeds as passed to starItems, before any server change.
         */
        List<Feed> sourceFeeds;

        public StarItemsErrorEvent(List<Feed> sourceFeeds)
        {
            this.sourceFeeds = sourceFeeds;
        }
    }

    @Data
    public static class StarItemsSuccessEvent
    {
        /**
         * sourceFeeds is the caller's selection; feeds is what the server returned after the
         * change.
         */
        List<Feed> sourceFeeds;
        List<Feed> feeds;

        public StarItemsSuccessEvent(List<Feed> sourceFeeds, List<Feed> feeds)
        {
            this.sourceFeeds = sourceFeeds;
            this.feeds = feeds;
        }
    }

    /**
     * Archive items
     */

    @EqualsAndHashCode(callSuper = true)
    @Data
    public static class ArchiveItemsErrorEvent extends ErrorEvent
    {
        /**
         * The whole selection, shared by every per-item archive request.
         */
        List<Feed> sourceFeeds;

        public ArchiveItemsErrorEvent(List<Feed> sourceFeeds)
        {
            this.sourceFeeds = sourceFeeds;
        }
    }

    @Data
    public static class ArchiveItemsSuccessEvent
    {
        /**
         * Posted once per archived item, so feeds holds only that request's response, while
         * sourceFeeds holds the whole selection.
         */
        List<Feed> sourceFeeds;
        List<Feed> feeds;

        public ArchiveItemsSuccessEvent(List<Feed> sourceFeeds, List<Feed> feeds)
        {
            this.sourceFeeds = sourceFeeds;
            this.feeds = feeds;
        }
    }

    /**
     * Read items
     */

    @EqualsAndHashCode(callSuper = true)
    @Data
    public static class ReadItemsErrorEvent extends ErrorEvent
    {
        /**
         * The feeds as passed in; for the overloads that take one feed, a one-element list.
         */
        List<Feed> sourceFeeds;

        public ReadItemsErrorEvent(List<Feed> sourceFeeds)
        {
            this.sourceFeeds = sourceFeeds;
        }
    }

    @Data
    public static class ReadItemsSuccessEvent
    {
        /**
         * Holds only the server's returned feeds, with no link back to the selection.
         */
        List<Feed> feeds;

        public ReadItemsSuccessEvent(List<Feed> feeds)
        {
            this.feeds = feeds;
        }
    }

    /**
     * Fetch linked children
     */

    public static class FetchLinkedChildrenErrorEvent extends ErrorEvent
    {
    }

    @Data
    public static class FetchLinkedChildrenSuccessEvent
    {
        /**
         * Backed by the array from the first data entry of the response.
         */
        List<LinkedChild> linkedChildren;

        public FetchLinkedChildrenSuccessEvent(List<LinkedChild> linkedChildren)
        {
            this.linkedChildren = linkedChildren;
        }
    }

    /**
     * Fetch absences
     */

    @EqualsAndHashCode(callSuper = true)
    @Data
    public static class FetchAbsencesErrorEvent extends ErrorEvent
    {
        /**
         * The child whose absences failed to load.
         */
        private String childId;

        public FetchAbsencesErrorEvent(String childId)
        {
            this.childId = childId;
        }
    }

    @Data
    public static class FetchAbsencesSuccessEvent
    {
        private String childId;
        /**
         * The absences from the first data entry, in the order the server gave them.
         */
        List<Absence> absences;

        public FetchAbsencesSuccessEvent(String childId, List<Absence> absences)
        {
            this.childId = childId;
            this.absences = absences;
        }
    }

    /**
     * Create absences
     */

    public static class CreateAbsencesErrorEvent extends ErrorEvent
    {

    }

    @Data
    @EqualsAndHashCode(callSuper = true)
    public static class CreateAbsencesSuccessEvent extends TrackableEvent
    {
        /**
         * The trackable id comes from TrackableEvent and is set by createAbsence after
         * construction.
         */
        List<Absence> absences;

        public CreateAbsencesSuccessEvent(List<Absence> absences)
        {
            this.absences = absences;
        }
    }

    /**
     * Save Form
     */

    public static class SaveFormErrorEvent extends ErrorEvent
    {

    }

    @Data
    @EqualsAndHashCode(callSuper = true)
    public static class SaveFormSuccessEvent extends TrackableEvent
    {
        /**
         * The caller creates this event; saveForm fills in form and feed only for those found
         * locally, so either can be null when posted.
         */
        private Form form;
        private Feed feed;
    }

    /**
     * Fetch Form
     */

    @Getter
    public static class FetchFormErrorEvent extends ErrorEvent
    {
        String feedId;

        public FetchFormErrorEvent setId(String feedId)
        {
            this.feedId = feedId;
            return this;
        }
    }

    @Data
    @EqualsAndHashCode(callSuper = true)
    public static class FetchFormSuccessEvent extends TrackableEvent
    {
        /**
         * The full original feed id, matching the value stored on the form.
         */
        String feedId;

        private Form form;

        public FetchFormSuccessEvent(String feedId, Form form)
        {
            this.feedId = feedId;
            this.form = form;
        }
    }
}
