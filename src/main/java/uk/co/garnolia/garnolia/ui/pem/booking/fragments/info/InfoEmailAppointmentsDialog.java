/*
 * Shows an alert dialog with one email field, prefilled from setEmail, and on Submit passes the
 * field's text to the listener; Cancel only dismisses. The caller sets the email and listener
 * before showing it. When the system recreates the dialog, those setter values are gone, so
 * onCreateDialog takes the parent fragment as listener. It must therefore be shown from the child
 * fragment manager of a fragment that implements the interface.
 */
package uk.co.garnolia.garnolia.ui.pem.booking.fragments.info;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import uk.co.garnolia.garnolia.R;

public class InfoEmailAppointmentsDialog extends DialogFragment {

    // 1. Defines the listener interface with a method passing back data from this custom DialogFragment
    public interface InfoEmailAppointmentsDialogListener {
        void onFinishInfoEmailAppointmentsDialog(String emailAddress);
    }

    // 2. Defines the listener member
    private InfoEmailAppointmentsDialogListener mListener;

    // 3. Define the public method for attaching the listener to the scope of this Fragment
    public void setListener(InfoEmailAppointmentsDialogListener listener) {
        mListener = listener;
    }

    /**
     * Prefill for the input field, read once in onCreateDialog, so setEmail must be called before
     * the dialog is shown to have any effect.
     */
    private String mEmail;

    public void setEmail(String email) {
        mEmail = email;
    }

    private EditText mEmailEditText;

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // recreated by the system: the fragment that showed it listens
        if (mListener == null) {
            mListener = (InfoEmailAppointmentsDialogListener) getParentFragment();
        }

        View toAdd = LayoutInflater.from(getContext())
                .inflate(R.layout.fragment_info_email_appointments_dialog, null);

        mEmailEditText = (EditText) toAdd.findViewById(R.id.editText);
        // Runs on every dialog creation; a recreated instance is a new object whose mEmail was
        // never set, so the field starts from that unset value.
        mEmailEditText.setText(mEmail);
        // Combines the text class with the email variation and the no-suggestions flag, so the
        // keyboard offers an email layout without suggestion prompts.
        mEmailEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

        AlertDialog.Builder b = new AlertDialog.Builder(getActivity())
                .setTitle(getResources().getString(R.string.emailMyAppointmentsToMe))
                .setPositiveButton("Submit", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // No check is made here; the listener receives the text exactly as typed,
                        // including an empty string, and the alert closes itself after this
                        // callback returns.
                        mListener.onFinishInfoEmailAppointmentsDialog(mEmailEditText.getText().toString());
                    }

                }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();

                    }
                });

        b.setView(toAdd);

        Dialog dialog = b.create();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(true);

        return dialog;
    }
}
