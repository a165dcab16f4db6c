/*
 * Lets the most recently created dialog of this kind receive events from the default EventBus. A
 * static slot records that dialog. Creating a new one registers it and unregisters the previous
 * holder. Subclasses call unregisterAndDismiss when their event arrives, and dismissal unregisters
 * again and frees the slot.
 */
package uk.co.garnolia.garnolia.ui.common.activity;

import android.os.Bundle;

import de.greenrobot.event.EventBus;

import uk.co.garnolia.garnolia.utils.Log;

public abstract class EventAwareProgressDialog extends ProgressDialog {
    /**
     * Static, so it is shared by every subclass, not held per subclass.
     */
    private static EventAwareProgressDialog sCurrentEventReceiver = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registering the new dialog before unregistering the old one means a receiver stays
        // registered during the handover.
        EventAwareProgressDialog previousEventReceiver = sCurrentEventReceiver;
        sCurrentEventReceiver = this;
        EventBus.getDefault().register(sCurrentEventReceiver);
        unregisterIfRegistered(previousEventReceiver);
    }

    protected void unregisterAndDismiss(Object event) {
        sCurrentEventReceiver = null;
        Log.e(getLoggingName(), event.getClass().getSimpleName() + " - UNREGISTERING");
        EventBus.getDefault().unregister(this);
        dismiss();
    }

    @Override
    protected void onDismissed() {
        super.onDismissed();
        unregisterIfRegistered(this);
        // Clear the slot only if it still points here, because a newer dialog may already own it.
        if (sCurrentEventReceiver == this) {
            sCurrentEventReceiver = null;
        }
    }

    private void unregisterIfRegistered(EventAwareProgressDialog receiver) {
        if (receiver != null && EventBus.getDefault().isRegistered(receiver)) {
            EventBus.getDefault().unregister(receiver);
        }
    }
}
