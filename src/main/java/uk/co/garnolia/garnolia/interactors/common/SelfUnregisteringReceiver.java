/*
 * One-shot EventBus subscriber: the first success or error event whose trackable ID equals the
 * given one runs its hook, and the receiver then unregisters.
 */
package uk.co.garnolia.garnolia.interactors.common;

import de.greenrobot.event.EventBus;

@SuppressWarnings("unused")
public class SelfUnregisteringReceiver<T1 extends TrackableEvent, T2 extends ErrorEvent> {
    private String trackableId;

    public SelfUnregisteringReceiver(String trackableId) {
        this.trackableId = trackableId;
    }

    public void onEvent(T1 event) {
        // Events with other IDs are ignored and the receiver stays registered; it receives nothing
        // until it is registered with EventBus.
        if (event.getTrackableId().equals(trackableId)) {
            onSuccess(event);
            EventBus.getDefault().unregister(this);
        }
    }

    protected void onSuccess(T1 event) {

    }

    public void onEvent(T2 event) {
        if (event.getTrackableId().equals(trackableId)) {
            onError(event);
            EventBus.getDefault().unregister(this);
        }
    }

    protected void onError(T2 event) {

    }
}
