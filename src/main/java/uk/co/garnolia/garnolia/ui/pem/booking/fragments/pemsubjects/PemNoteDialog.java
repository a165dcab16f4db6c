/*
 * Shows a dialog where the user edits a booking note and sends it. The caller sets the stored note
 * before showing the dialog, and that note is rendered as HTML into an edit field. Pressing send
 * posts the edited plain text as a SendNoteEvent on the default EventBus, which PemSlotsFragment
 * handles; Cancel only dismisses.
 */
package uk.co.garnolia.garnolia.ui.pem.booking.fragments.pemsubjects;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import de.greenrobot.event.EventBus;

import lombok.AllArgsConstructor;
import lombok.Data;

import uk.co.garnolia.garnolia.R;

public class PemNoteDialog extends DialogFragment  {

    private EditText mNoteEditText;
    /**
     * Note text that may contain HTML, set through setNote before the dialog is created; a null
     * value opens an empty field.
     */
    private String mNote;

    public void setNote(String note) {
        mNote = note;
    }


    /**
     * Lombok generates the getter and the one-argument constructor used when the note is posted,
     * and the getter that the receiver reads.
     */
    @Data
    @AllArgsConstructor
    public static class SendNoteEvent {
        String note;
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        final LayoutInflater inflater = getActivity().getLayoutInflater();

        final View view = inflater.inflate(R.layout.fragment_pem_note, null);

        mNoteEditText = (EditText) view.findViewById(R.id.notesEditText);
        // A stored note is converted from HTML to styled text, so when it is sent back it goes out
        // as plain text, not markup.
        mNoteEditText.setText(mNote == null ? "" : Html.fromHtml(mNote));

        AlertDialog.Builder b = new AlertDialog.Builder(getActivity())
                .setTitle(inflater.getContext().getString(R.string.bookingNotes))
                .setPositiveButton("Send Note", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Only the text is posted. Which slot the note belongs to is tracked by
                        // the receiving fragment.
                        EventBus.getDefault().post(new SendNoteEvent(mNoteEditText.getText().toString()));
                    }
                }
                )
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                });

        b.setView(view);

        final Dialog dialog = b.create();

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(true);

        return dialog;
    }



}
