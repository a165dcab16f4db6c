package uk.co.garnolia.garnolia.interactors.common;

import lombok.Data;
import lombok.EqualsAndHashCode;

import uk.co.garnolia.garnolia.ui.common.activity.ProgressActivity;

@SuppressWarnings("unused")
@Data
@EqualsAndHashCode(callSuper = true)
public class SelfFinishingReceiver<T1 extends TrackableEvent, T2 extends ErrorEvent>
        extends SelfUnregisteringReceiver<T1, T2> {
    private ProgressActivity activity;
    public SelfFinishingReceiver(ProgressActivity activity, String trackableId) {
        super(trackableId);
        this.activity = activity;
    }

    @Override
    public void onEvent(T1 event) {
        super.onEvent(event);
        if (activity != null && event.getTrackableId().equals(trackableId)) {
            activity.finish();
        }
    }

    @Override
    public void onEvent(T2 event) {
        super.onEvent(event);
        if (activity != null && event.getTrackableId().equals(trackableId)) {
            activity.finish();
        }
    }
}
