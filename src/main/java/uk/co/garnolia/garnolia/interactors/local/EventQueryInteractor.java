/*
 * Runs event lookups against the local database by posting each query to the handler from
 * ContextService, and returns results by posting a result object on the default EventBus, so only
 * registered subscribers receive them. One lookup fetches a single event by id, the other every
 * event of one month and year, sorted by start time. When a query throws, the error is only logged
 * and no result is posted.
 */
package uk.co.garnolia.garnolia.interactors.local;

import com.j256.ormlite.stmt.QueryBuilder;

import de.greenrobot.event.EventBus;

import java.util.List;

import lombok.Data;
import uk.co.garnolia.garnolia.data.orm.models.Event;
import uk.co.garnolia.garnolia.service.ContextService;
import uk.co.garnolia.garnolia.utils.Log;

public class EventQueryInteractor {

    public static void queryForEvent(final String contentId) {
        ContextService.getsDatabaseQueryHandler().post(new Runnable() {
            @Override
            public void run() {
                try {
                    EventBus.getDefault().post(new QueryForEventByIdEvent(ContextService.getEventsDao().queryForId(contentId)));
                } catch (Exception e) {
                    Log.e(e);
                }
            }
        });
    }

    public static void queryForEvents(final int month, final int year) {
        ContextService.getsDatabaseQueryHandler().post(new Runnable() {
            @Override
            public void run() {
                try {
                    QueryBuilder<Event, String> builder = ContextService.getEventsDao().queryBuilder();
                    // Both filters are joined with and, so month 3 with year 2015 returns only
                    // rows stored with exactly those two values.
                    builder.where().eq("year", year).and().eq("month", month);
                    // True sorts ascending, so the earliest start comes first.
                    builder.orderBy("startDateTime", true);

                    EventBus.getDefault().post(new QueryForEventsByMonthAndYearByIdEvent(month, year, builder.query()));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Data
    public static class QueryForEventByIdEvent {
        Event event;

        public QueryForEventByIdEvent(Event event) {
            this.event = event;
        }
    }

    @Data
    public static class QueryForEventsByMonthAndYearByIdEvent {
        int month;
        int year;
        List<Event> events;

        public QueryForEventsByMonthAndYearByIdEvent(int month, int year, List<Event> events) {
            this.month = month;
            this.year = year;
            this.events = events;
        }
    }
}
