/*
 * Requests calendar events and event replies from the server, mirrors the results in the local
 * Event table and announces outcomes on EventBus. Each public call builds a
 * StandardCallbackRunnable that sends a PMService request carrying the uuid and app session id
 * derived from the sid, then posts it to the server query handler. On success, the saving happens
 * in a DatabaseQueryRunnable that is given the callback's own error event. A success event
 * carrying the saved events, or the updated event, is posted afterwards, and a null fetch reply
 * counts as success with an empty list.
 */
package uk.co.garnolia.garnolia.interactors.server;

import com.j256.ormlite.dao.Dao;

import de.greenrobot.event.EventBus;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;
import retrofit.client.Response;

import uk.co.garnolia.garnolia.R;
import uk.co.garnolia.garnolia.data.api.PMService;
import uk.co.garnolia.garnolia.data.api.bodys.request.EventResponseRequestBody;
import uk.co.garnolia.garnolia.data.api.bodys.request.FetchEventItemRequestBody;
import uk.co.garnolia.garnolia.data.api.bodys.request.FetchEventRequestBody;
import uk.co.garnolia.garnolia.data.api.bodys.response.EventResponseResponseBody;
import uk.co.garnolia.garnolia.data.api.bodys.response.FetchEventResponseBody;
import uk.co.garnolia.garnolia.data.orm.models.Event;
import uk.co.garnolia.garnolia.interactors.common.CallbackRunnable;
import uk.co.garnolia.garnolia.interactors.common.DatabaseQueryRunnable;
import uk.co.garnolia.garnolia.interactors.common.ErrorEvent;
import uk.co.garnolia.garnolia.interactors.common.StandardCallbackRunnable;
import uk.co.garnolia.garnolia.service.ContextService;

public class EventInteractor {
    /**
     * None of the callbacks in this class override getSid, so the sid comes from the base class's
     * default rather than from a given account.
     */
    public static void fetchEventItem(final String contentId) {
        final CallbackRunnable<FetchEventResponseBody> fetchEventItemCallback = new StandardCallbackRunnable<FetchEventResponseBody>(new FetchEventErrorEvent()) {

            @Override
            public void onRequestReady(String sid, PMService apiService, PMService loggingService) {
                apiService.fetchEventItem(new FetchEventItemRequestBody(getUuid(sid), getAppSessionId(sid), contentId), this);
            }

            @Override
            public void onSuccessfulResponse(final FetchEventResponseBody eventResponseBody, Response response) {
                if(eventResponseBody != null) {
                    new DatabaseQueryRunnable(getErrorEvent()) {
                        @Override
                        public void safeRun() throws SQLException, ContextService.ServiceMissingException {
                            // Each returned event is saved with createOrUpdate. Nothing is deleted
                            // here, unlike in fetchEvents.
                            List<Event> events = eventResponseBody.getEvents();
                            for (Event event : events) {
                                event.createOrUpdate();
                            }
                            EventBus.getDefault().post(new FetchEventSuccessEvent(events));
                        }
                    };
                } else {
                    // A null reply still posts a success event with an empty list, so listeners
                    // receive one success event per reply either way.
                    EventBus.getDefault().post(new FetchEventSuccessEvent(new ArrayList<Event>()));
                }
            }
        };
        fetchEventItemCallback.setAnalyticsName("/api/ApiFetchEventItem");
        fetchEventItemCallback.setLogging("fetchEventItem()");

        ContextService.getServerQueryHandler().post(fetchEventItemCallback);
    }

    public static void fetchEvents(final int month, final int year) {
        final CallbackRunnable<FetchEventResponseBody> fetchEventsCallback = new StandardCallbackRunnable<FetchEventResponseBody>(new FetchEventsErrorEvent()) {

            @Override
            public void onRequestReady(String sid, PMService service, PMService loggingService) {
                // month is taken as zero-based and sent one-based, padded to two digits: month 0
                // becomes "01" and month 10 becomes "11".
                int tempMonth = month + 1;
                String monthString = tempMonth < 10 ? "0" + tempMonth : Integer.toString(tempMonth);

                service.fetchEvents(new FetchEventRequestBody(getUuid(sid), getAppSessionId(sid), monthString, year), this);
            }

            @Override
            public void onSuccessfulResponse(final FetchEventResponseBody eventResponseBody, Response response) {
                if(eventResponseBody != null) {
                    new DatabaseQueryRunnable(getErrorEvent()) {
                        @Override
                        public void safeRun() throws SQLException, ContextService.ServiceMissingException {
                            // This removes old events only for the requested month
                            Dao<Event, String> eventsDao = ContextService.getEventsDao();
                            eventsDao.delete(eventsDao.queryBuilder().where().eq("year", year).and().eq("month", month).query());

                            // New events are saved only after the matching old rows have been
                            // deleted, so events missing from the reply disappear from the local
                            // table.
                            List<Event> events = eventResponseBody.getEvents();
                            for (Event event : events) {
                                event.createOrUpdate();
                            }
                            EventBus.getDefault().post(new FetchEventsSuccessEvent(events));
                        }
                    };
                } else {
                    EventBus.getDefault().post(new FetchEventsSuccessEvent(new ArrayList<Event>()));
                }
            }
        };

        fetchEventsCallback.setAnalyticsName("/api/ApiFetchEvents");
        fetchEventsCallback.setLogging("fetchEvents()");

        ContextService.getServerQueryHandler().post(fetchEventsCallback);

    }

    /**
     * responseValue is sent to the server and, on success, written into the stored event with the
     * same id.
     */
    public static void sendEventResponse(final String id, final int responseValue) {
        final CallbackRunnable<EventResponseResponseBody> sendEventResponseCallback = new StandardCallbackRunnable<EventResponseResponseBody>(new SendEventResponseErrorEvent()) {

            @Override
            public void onRequestReady(String sid, PMService service, PMService loggingService) {
                service.sendEventResponse(new EventResponseRequestBody(getUuid(sid), getAppSessionId(sid), id, responseValue), this);
            }

            @Override
            public void onSuccessfulResponse(EventResponseResponseBody eventResponseResponseBody, Response response) {
                // The catch only handles ServiceMissingException from getInstance, which is
                // reported through fireError with an empty message.
                try {
                    if (eventResponseResponseBody.getData().size() == 0) {
                        new DatabaseQueryRunnable(getErrorEvent()) {
                            @Override
                            public void safeRun() throws SQLException, ContextService.ServiceMissingException {
                                // The event is read from the local table by id, updated with the
                                // response value, written back, and then carried by the success
                                // event.
                                Event event = ContextService.getEventsDao().queryForId(id);
                                event.setResponse(responseValue);
                                ContextService.getEventsDao().update(event);
                                EventBus.getDefault().post(new SendEventResponseSuccessEvent(event));
                            }
                        };
                    } else {
                        fireError(ContextService.getInstance().getResources().getString(R.string.serverGaveNoResponse));
                    }
                } catch (ContextService.ServiceMissingException e) {
                    e.printStackTrace();
                    fireError("");
                }
            }
        };
        sendEventResponseCallback.setAnalyticsName("/api/ApiEventRespond");
        sendEventResponseCallback.setLogging("sendEventResponse()");

        ContextService.getServerQueryHandler().post(sendEventResponseCallback);

    }

    /**
     * The generated constructor stores the given list as is, without copying it.
     */
    @EqualsAndHashCode
    @AllArgsConstructor
    @Data
    @ToString
    public static class FetchEventSuccessEvent {
        List<Event> events;
    }

    @EqualsAndHashCode
    @AllArgsConstructor
    @Data
    @ToString
    public static class FetchEventsSuccessEvent {
        List<Event> events;
    }

    @EqualsAndHashCode
    @AllArgsConstructor
    @Data
    @ToString
    public static class SendEventResponseSuccessEvent {
        Event event;
    }

    public static class FetchEventErrorEvent extends ErrorEvent {}

    public static class FetchEventsErrorEvent extends ErrorEvent {}

    public static class SendEventResponseErrorEvent extends ErrorEvent {}
}
