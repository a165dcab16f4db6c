/*
 * Tracks overlapping fetches and posts an event when activity starts and when the last fetch ends.
 * Each startFetchingEvent returns an ID that must be handed back to stopFetchingEvent. All changes
 * are made while holding the list's lock.
 */
package uk.co.garnolia.garnolia.interactors.common;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;

public abstract class FetchStateProcess<T extends FetchStateProcess.FetchStateProcessEvent> {

    private final List<Integer> eventsInProgress =
            Collections.synchronizedList(new ArrayList<Integer>());
    private int eventIdBase = 0;
    private int countSinceStateChange = 0;

    public int startFetchingEvent() {
        synchronized (eventsInProgress) {
            // IDs advance by two per call: a base of 0 adds and returns 1 and leaves the base at
            // 2, so the next call returns 3.
            eventsInProgress.add(++eventIdBase);
            // Only the first of several overlapping fetches posts inProgress true.
            if (eventsInProgress.size() == 1) {
                EventBus.getDefault().post(getInstance(true));
            }
            ++countSinceStateChange;
            return eventIdBase++;
        }
    }

    public abstract T getInstance(boolean inProgress);

    public void stopFetchingEvent(int eventId) {
        synchronized (eventsInProgress) {
            // The cast makes this remove by value, not by index; an unknown ID leaves the list
            // unchanged.
            eventsInProgress.remove((Integer) eventId);

            // Checked on each stop, so the hook fires on the first stop after the eleventh start
            // since the last reset.
            if (countSinceStateChange > 10) {
                this.fire10EventIncrement();
                countSinceStateChange = 0;
            }

            if (eventsInProgress.size() == 0) {
                countSinceStateChange = 0;
                EventBus.getDefault().post(getInstance(false));
            }
        }
    }

    public boolean isFetchInProgress() {
        return (eventsInProgress.size() != 0);
    }

    public void fire10EventIncrement() {

    }

    @Data
    @AllArgsConstructor
    public static class FetchStateProcessEvent {
        private boolean inProgress;
    }
}
