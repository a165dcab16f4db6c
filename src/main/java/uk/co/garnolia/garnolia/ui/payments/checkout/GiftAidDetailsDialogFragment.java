/*
 * Collects Gift Aid name, address and postcode in a form, then closes the host activity with a
 * result code. On creation it loads the stored details and pre-fills the form only when the stored
 * save flag is set. Accept checks that all three fields are filled, sets RESULT_OK, writes the
 * entered values and the checkbox state to SharedPreferences through SaveableGiftAid, and finishes
 * the activity. Cancel sets RESULT_CANCELED and finishes without writing anything. SaveableGiftAid
 * keeps the stored copy under fixed keys in the app's private preferences file.
 */
package uk.co.garnolia.garnolia.ui.payments.checkout;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import uk.co.garnolia.garnolia.R;
import uk.co.garnolia.garnolia.data.api.bodys.payments.GiftAid;
import uk.co.garnolia.garnolia.ui.common.LoggingFragment;

public class GiftAidDetailsDialogFragment extends LoggingFragment{

    /**
     * Fragments need a public no-argument constructor so the system can recreate them after a
     * configuration change or process restart.
     */
    public GiftAidDetailsDialogFragment(){
        super();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View toReturn = inflater.inflate(R.layout.fragment_giftaid, container, false);

        final EditText name = (EditText)toReturn.findViewById(R.id.name);
        final EditText address = (EditText)toReturn.findViewById(R.id.address);
        final EditText postcode = (EditText)toReturn.findViewById(R.id.postcode);
        final CheckBox saveDetails = (CheckBox)toReturn.findViewById(R.id.saveDetails);
        FloatingActionButton cancel = (FloatingActionButton)toReturn.findViewById(R.id.cancel);
        FloatingActionButton accept = (FloatingActionButton)toReturn.findViewById(R.id.accept);

        // When nothing has been stored, this returns empty strings with save false, so the form
        // starts blank.
        SaveableGiftAid giftAid = SaveableGiftAid.loadFromSharedPreferences(getContext());
        // Stored details are shown only when the user opted in last time; details written with the
        // box unticked stay in preferences but are not shown.
        if(giftAid.save){
            name.setText(giftAid.getName());
            address.setText(giftAid.getAddress());
            postcode.setText(giftAid.getPostcode());
            saveDetails.setChecked(true);
        }

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The result code is set on the host activity because finishing the activity is
                // how this form closes.
                getActivity().setResult(Activity.RESULT_CANCELED);
                getActivity().finish();
            }
        });
        accept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every field is checked rather than stopping at the first blank one, so all empty
                // fields show an error together and filled ones have any earlier error cleared.
                boolean containsError = false;

                if(name.getText().length() == 0){
                    name.setError(getResources().getString(R.string.thisFieldCannotBeBlank));
                    containsError = true;
                } else {
                    name.setError(null);
                }

                if(address.getText().length() == 0){
                    address.setError(getResources().getString(R.string.thisFieldCannotBeBlank));
                    containsError = true;
                } else {
                    address.setError(null);
                }

                if(postcode.getText().length() == 0){
                    postcode.setError(getResources().getString(R.string.thisFieldCannotBeBlank));
                    containsError = true;
                } else {
                    postcode.setError(null);
                }

                // Only when all three fields are non-empty are the result, the save and the finish
                // done; otherwise the form stays open with its errors shown.
                if(!containsError) {
                    getActivity().setResult(Activity.RESULT_OK);
                    // The details are written even when the checkbox is unticked; the stored save
                    // flag is then false, so the next load does not pre-fill them.
                    SaveableGiftAid.saveToSharedPreferences(GiftAidDetailsDialogFragment.this.getContext(), new SaveableGiftAid(name.getText().toString(), address.getText().toString(), postcode.getText().toString(), saveDetails.isChecked()));
                    getActivity().finish();
                }
            }
        });

        return toReturn;
    }

    /**
     * Adds a save flag to the GiftAid body so the user's choice to keep the details can be stored
     * and read back along with them.
     */
    public static class SaveableGiftAid extends GiftAid{

        public boolean save;

        public SaveableGiftAid(String name, String address, String postCode, boolean save){
            super(name, address, postCode, true);
            this.save = save;
        }

        public static void saveToSharedPreferences(Context context, SaveableGiftAid giftaid){
            // All three static methods open the same private preferences file and use the same
            // four keys, so a value written by one is what the others read or reset.
            SharedPreferences sharedPreferences = context.getSharedPreferences(context.getString(R.string.preferences_file), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("GIFTAID_NAME", giftaid.name);
            editor.putString("GIFTAID_ADDRESS", giftaid.address);
            editor.putString("GIFTAID_POSTCODE", giftaid.postcode);
            editor.putBoolean("GIFTAID_SAVE", giftaid.save);
            // commit() writes synchronously, so a load made straight after this call sees the new
            // values.
            editor.commit();
        }

        public static SaveableGiftAid loadFromSharedPreferences(Context context){
            SharedPreferences sharedPreferences = context.getSharedPreferences(context.getString(R.string.preferences_file), Context.MODE_PRIVATE);

            // Missing keys fall back to empty strings and false, which the form treats the same as
            // a blank first use.
            String name = sharedPreferences.getString("GIFTAID_NAME", "");
            String address = sharedPreferences.getString("GIFTAID_ADDRESS", "");
            String postcode = sharedPreferences.getString("GIFTAID_POSTCODE", "");
            boolean save = sharedPreferences.getBoolean("GIFTAID_SAVE", false);

            return new SaveableGiftAid(name, address, postcode, save);
        }

        /**
         * Resets rather than deletes the keys; the values written equal the load defaults, so a
         * later load gives a blank, unsaved result.
         */
        public static void remove(Context context){
            SharedPreferences sharedPreferences = context.getSharedPreferences(context.getString(R.string.preferences_file), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("GIFTAID_NAME", "");
            editor.putString("GIFTAID_ADDRESS", "");
            editor.putString("GIFTAID_POSTCODE", "");
            editor.putBoolean("GIFTAID_SAVE", false);
            editor.commit();
        }
    }
}
