/*
 * Shows a dialog with a month picker and a year picker and reports the chosen pair to a listener.
 * The month picker holds indexes 0 to 11, labelled with the months string array, and the year
 * picker holds 2000 to 2030. Both can be preset from an int array in the fragment arguments. The
 * values are passed on only when the positive button is pressed and a listener has been set with
 * setOnDateSelectedListener; otherwise the choice is dropped.
 */
package uk.co.garnolia.garnolia.ui.common.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.NumberPicker;

import uk.co.garnolia.garnolia.R;
import uk.co.garnolia.garnolia.utils.BundleUtils;

public class MonthYearDatePickerFragment extends DialogFragment {

    OnDateSelectedListener mListener;

    public void setOnDateSelectedListener(OnDateSelectedListener listener) {
        this.mListener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        final View toAdd = LayoutInflater.from(getContext()).inflate(R.layout.fragment_month_year_picker, null, false);

        final NumberPicker monthPicker = (NumberPicker) toAdd.findViewById(R.id.monthPicker);
        final NumberPicker yearPicker = (NumberPicker) toAdd.findViewById(R.id.yearPicker);

        monthPicker.setMinValue(0);
        monthPicker.setMaxValue(11);
        // With wrapping off, the wheel stops at its ends, so scrolling past December does not jump
        // back to January.
        monthPicker.setWrapSelectorWheel(false);
        monthPicker.setDisplayedValues(getResources().getStringArray(R.array.months));

        yearPicker.setMinValue(2000);
        yearPicker.setMaxValue(2030);
        yearPicker.setWrapSelectorWheel(false);

        // Presets are read as day, month, year. They are applied only when the array has exactly
        // three entries, and the day at index 0 is ignored. For example, {1, 0, 2000} selects the
        // first month name and the year 2000.
        final int[] presets = BundleUtils.getIntArrayFromBundle(getArguments());
        if (presets.length == 3) {
            monthPicker.setValue(presets[1]);
            yearPicker.setValue(presets[2]);
        }



        builder.setTitle(R.string.selectMonthAndYear);
        builder.setView(toAdd);


        builder.setPositiveButton(R.string.setDate, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                if (mListener != null) {
                    // Day is always -1 because no day is picked. Month is the 0-based picker
                    // index.
                    mListener.onDateSelected(-1, monthPicker.getValue(), yearPicker.getValue());
                }
            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        return builder.create();
    }
}
