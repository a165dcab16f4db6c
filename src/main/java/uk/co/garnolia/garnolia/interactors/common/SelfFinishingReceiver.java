/*
 * A one-shot EventBus receiver that finishes the given ProgressActivity when the matching success
 * or error event arrives.
 */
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
    protected void onSuccess(T1 event) {
        // With a null activity, either outcome only unregisters the receiver.
        if (activity != null) {
            activity.finish();
        }
    }

    @Override
    protected void onError(T2 event) {
        if (activity != null) {
            activity.finish();
        }
    }
}
