package uk.co.garnolia.garnolia.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import uk.co.garnolia.garnolia.stubs.SchoolServer.Access;
import uk.co.garnolia.garnolia.stubs.SchoolServer.Failure;
import uk.co.garnolia.garnolia.stubs.SchoolState.Account;
import uk.co.garnolia.garnolia.stubs.SchoolState.Event;
import uk.co.garnolia.garnolia.stubs.SchoolState.EventState;

import static uk.co.garnolia.garnolia.stubs.FeedCommands.data;

/**
 * Stands in for the school server's event commands (EventInteractor): each parent's events by month, one event,
 * and the parent's response (going / not going). Seeded events may give their day relative to the server's start
 * ("+7"), so that they stay near today.
 */
final class EventCommands {

    private EventCommands() {
    }

    static void register(SchoolServer server) {
        SchoolState state = server.getState();
        dateEvents(state);

        server.command("FetchEvents", Access.SESSION, call -> {
            int month = FeedCommands.intOf(call.body, "month", 0);
            int year = FeedCommands.intOf(call.body, "year", 0);
            if (month < 1 || month > 12 || year < 1) {
                throw new Failure("Invalid month");
            }
            String prefix = String.format("%04d-%02d-", year, month);
            List<JsonObject> events = new ArrayList<>();
            for (EventState response : call.account.events) {
                Event event = event(state, response.id);
                if (event != null && event.startDateTime.startsWith(prefix)) {
                    events.add(eventJson(server, event, response));
                }
            }
            events.sort((a, b) -> a.get("startDateTime").getAsString().compareTo(b.get("startDateTime").getAsString()));
            JsonArray list = new JsonArray();
            for (JsonObject event : events) {
                list.add(event);
            }
            return eventsReply(list);
        });

        server.command("FetchEventItem", Access.SESSION, call -> {
            EventState response = eventState(state, call.account, call.bodyString("itemId"));
            JsonArray list = new JsonArray();
            list.add(eventJson(server, event(state, response.id), response));
            return eventsReply(list);
        });

        server.command("EventRespond", Access.SESSION, call -> {
            EventState response = eventState(state, call.account, call.bodyString("id"));
            Event event = event(state, response.id);
            String value = call.bodyString("response");
            if (!event.attendOptions) {
                throw new Failure("This event does not take responses");
            }
            if (!value.equals("0") && !value.equals("1")) {
                throw new Failure("Invalid response");
            }
            if (ended(event)) {
                throw new Failure("This event has already finished");
            }
            response.response = Integer.parseInt(value);
            return data(new JsonArray());
        });
    }

    /** Dates the seed's events from their day relative to today. */
    static void dateEvents(SchoolState state) {
        LocalDate today = LocalDate.now();
        for (Event event : state.events) {
            if (event.startDateTime == null) {
                event.startDateTime = dateTime(today, event.day, event.start);
            }
            if (event.endDateTime == null) {
                event.endDateTime = dateTime(today, event.day, event.end == null ? event.start : event.end);
            }
        }
    }

    /** the parent's events that ask for a response and have none yet (the "events" count of FetchFeedOverview) */
    static int awaitingResponse(SchoolState state, Account account) {
        int count = 0;
        for (EventState response : account.events) {
            Event event = event(state, response.id);
            if (event != null && event.attendOptions && response.response == -1 && !ended(event)) {
                count++;
            }
        }
        return count;
    }

    /** {data:[{events:[Event…]}]} */
    private static JsonObject eventsReply(JsonArray events) {
        JsonObject result = new JsonObject();
        result.add("events", events);
        return data(result);
    }

    /** the Event JSON the app reads; creator.dateTime (which files the event under its month) is the start */
    private static JsonObject eventJson(SchoolServer server, Event event, EventState response) {
        JsonObject creator = new JsonObject();
        creator.addProperty("organisationUserId", event.authorId);
        creator.addProperty("dateTime", event.startDateTime.substring(0, 19));
        JsonObject json = new JsonObject();
        json.addProperty("_id", event.id);
        json.addProperty("name", event.name);
        json.addProperty("notes", event.notes);
        json.addProperty("startDateTime", event.startDateTime);
        json.addProperty("endDateTime", event.endDateTime);
        json.addProperty("regarding", event.regarding);
        json.addProperty("isRepeatedEvent", false);
        json.add("creator", creator);
        json.addProperty("authorId", event.authorId);
        json.addProperty("authorName", event.authorName);
        json.addProperty("authorImage", FeedCommands.fileUrl(server, event.authorImage));
        json.addProperty("location", event.location);
        json.addProperty("response", response.response);
        json.addProperty("type", event.type);
        json.addProperty("attendOptions", event.attendOptions);
        return json;
    }

    /** yyyy-MM-dd'T'HH:mm:00+00:00 (the app reads the local time and drops the offset) */
    private static String dateTime(LocalDate today, String day, String time) {
        LocalDate date = day.startsWith("+") || day.startsWith("-") ? today.plusDays(Long.parseLong(day)) : LocalDate.parse(day);
        return date + "T" + time + ":00+00:00";
    }

    private static boolean ended(Event event) {
        return LocalDateTime.parse(event.endDateTime.substring(0, 19)).isBefore(LocalDateTime.now());
    }

    private static Event event(SchoolState state, String id) {
        for (Event event : state.events) {
            if (event.id.equals(id)) {
                return event;
            }
        }
        return null;
    }

    /** this parent's copy of an event */
    private static EventState eventState(SchoolState state, Account account, String id) throws Failure {
        for (EventState response : account.events) {
            if (response.id.equals(id) && event(state, id) != null) {
                return response;
            }
        }
        throw new Failure("Event not found");
    }
}
