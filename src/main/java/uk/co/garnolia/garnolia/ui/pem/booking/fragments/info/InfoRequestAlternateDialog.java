/*
 * Collects a name, phone, preferred time and notes in an alert dialog and passes all four strings
 * to the listener on Submit; Cancel only dismisses. The listener is normally set before the dialog
 * is shown. After the system recreates the dialog, it is taken from the parent fragment instead,
 * which must therefore implement the interface.
 */
package uk.co.garnolia.garnolia.ui.pem.booking.fragments.info;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import uk.co.garnolia.garnolia.R;

public class InfoRequestAlternateDialog extends DialogFragment {

    // 1. Defines the listener interface with a method passing back data from this custom DialogFragment
    public interface InfoRequestAlternateDialogListener {
        void onFinishInfoRequestAlternateDialog(String name, String phone, String time,  String notes);
    }

    // 2. Defines the listener member
    private InfoRequestAlternateDialogListener mListener;

    // 3. Define the public method for attaching the listener to the scope of this Fragment
    public void setListener(InfoRequestAlternateDialogListener listener) {
        mListener = listener;
    }

    /**
     * Bound in onCreateDialog and read only in the Submit callback, which can run only after the
     * dialog has been created.
     */
    private EditText mNameEditText;
    private EditText mPhoneEditText;
    private EditText mTimeEditText;
    private EditText mNotesEditText;

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // recreated by the system: the fragment that showed it listens
        if (mListener == null) {
            // The cast throws ClassCastException if the parent fragment does not implement the
            // interface; a null parent leaves mListener null.
            mListener = (InfoRequestAlternateDialogListener) getParentFragment();
        }

        // Inflate the layout
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflated with a null parent because the AlertDialog supplies its own container through
        // setView.
        View view = inflater.inflate(R.layout.fragment_info_request_alternate_dialog, null);

        mNameEditText = (EditText) view.findViewById(R.id.nameEditText);
        mPhoneEditText = (EditText) view.findViewById(R.id.phoneEditText);
        mTimeEditText = (EditText) view.findViewById(R.id.timeEditText);
        mNotesEditText = (EditText) view.findViewById(R.id.notesEditText);

        AlertDialog.Builder b = new AlertDialog.Builder(getActivity())
                .setTitle(inflater.getContext().getString(R.string.requestAlternateAppointment))
                .setPositiveButton("Submit", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // All four fields are sent as typed, empty strings included, in the
                        // interface's order: name, phone, time, notes.
                        mListener.onFinishInfoRequestAlternateDialog(
                                mNameEditText.getText().toString(),
                                mPhoneEditText.getText().toString(),
                                mTimeEditText.getText().toString(),
                                mNotesEditText.getText().toString()
                        );
                    }

                }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();

                    }
                });

        b.setView(view);

        Dialog dialog = b.create();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(true);

        return dialog;
    }
}
