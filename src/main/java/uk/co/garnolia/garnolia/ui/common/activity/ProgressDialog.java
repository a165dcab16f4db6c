/*
 * A base for a progress dialog that cannot be cancelled. Subclasses supply the message through
 * getText and can react to dismissal by overriding onDismissed, which runs after the framework's
 * own dismiss handling.
 */
package uk.co.garnolia.garnolia.ui.common.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;

/**
 * A dialog showing an indeterminate progress with {@link #getText()}.
 */
public abstract class ProgressDialog extends DialogFragment {
    public abstract String getText();

    public String getLoggingName() {
        return getClass().getSimpleName();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With cancelling off, neither Back nor a touch outside closes the dialog, so code must
        // dismiss it.
        setCancelable(false);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        android.app.ProgressDialog dialog = new android.app.ProgressDialog(getContext());
        dialog.setIndeterminate(true);
        // getText is read once, when the dialog is built, so later changes to its value are not
        // shown.
        dialog.setMessage(getText());
        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        onDismissed();
    }

    protected void onDismissed() {
    }
}
