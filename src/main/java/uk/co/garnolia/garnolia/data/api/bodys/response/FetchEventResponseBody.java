/*
 * Wraps a list of entries that each carry Event models, and flattens them into one list on
 * request.
 */
package uk.co.garnolia.garnolia.data.api.bodys.response;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import uk.co.garnolia.garnolia.data.orm.models.Event;

@Data
public class FetchEventResponseBody extends AbstractResponseStandardApi {
	private List<FetchEventResponseBodyData> data;

	/**
	 * Joins each entry's events in order into a new list; null data yields an empty list, never
	 * null.
	 */
	public List<Event> getEvents() {
		List<Event> events = new ArrayList<>();
		if (data != null) {
			for (FetchEventResponseBodyData eventData : data) {
				for (Event event : eventData.getEvents()) {
					events.add(event);
				}
			}
		}

		return events;
	}

	public static class FetchEventResponseBodyData {
		private List<Event> events;

		public List<Event> getEvents() {
			return events == null ? new ArrayList<>() : events;
		}
	}
}
