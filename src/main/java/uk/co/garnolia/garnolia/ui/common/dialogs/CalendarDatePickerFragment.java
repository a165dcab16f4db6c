/*
 * A date picker dialog. showDatePickerDialog parses the field's current text, stores day, month
 * and year in the arguments, and shows the fragment. onCreateDialog presets the DatePicker from
 * those arguments, and the set button reports the chosen date to the listener. Inside the fragment
 * the month is 0-based, as with Calendar and DatePicker; the listener receives it 1-based.
 */
package uk.co.garnolia.garnolia.ui.common.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.widget.DatePicker;

import java.text.ParseException;
import java.util.Calendar;

import uk.co.garnolia.garnolia.R;
import uk.co.garnolia.garnolia.utils.ActivityUtils;
import uk.co.garnolia.garnolia.utils.BundleUtils;

public class CalendarDatePickerFragment extends DialogFragment {

    /**
     * The listener lives only in this field, not in the arguments, and may be null.
     */
    OnDateSelectedListener mListener;

    public void setOnDateSelectedListener(OnDateSelectedListener listener) {
        this.mListener = listener;
    }

    /**
     * Shows a date picker preset to the date in currentText (the full date format), or today.
     */
    public static void showDatePickerDialog(FragmentManager fragmentManager, String currentText, OnDateSelectedListener listener) {
        Calendar calendar = Calendar.getInstance();
        try {
            // If the text does not parse, the calendar keeps its initial value of now.
            calendar.setTime(ActivityUtils.getFullDateFormat().parse(currentText));
        } catch (ParseException e) {
            // Not a date yet: start from today
        }
        CalendarDatePickerFragment fragment = new CalendarDatePickerFragment();
        Bundle bundle = new Bundle();
        // Calendar.MONTH is 0-based, the same convention DatePicker.updateDate expects, so the
        // month is stored unchanged.
        BundleUtils.addDayMonthYearToBundle(bundle, calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.MONTH), calendar.get(Calendar.YEAR));
        fragment.setArguments(bundle);
        fragment.setOnDateSelectedListener(listener);
        fragment.show(fragmentManager, "DatePickerFragment");
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final DatePicker datePicker = new DatePicker(getContext());
        final int[] presets = BundleUtils.getDayMonthYearFromBundle(getArguments());
        if (presets != null && presets.length == 3) {
            // The bundle's order is day, month, year, while updateDate takes year, month, day; for
            // example, stored {5, 0, y} becomes updateDate(y, 0, 5). If the array is missing or
            // has another length, the picker keeps its default date.
            datePicker.updateDate(presets[2], presets[1], presets[0]);
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(BundleUtils.getStringFromBundle(getArguments()));
        builder.setView(datePicker);
        builder.setPositiveButton(R.string.setDate, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                if (mListener != null) {
                    // getMonth is 0-based, so adding 1 reports January as 1 and December as 12.
                    // Arguments go in day, month, year order.
                    mListener.onDateSelected(datePicker.getDayOfMonth(), datePicker.getMonth() + 1, datePicker.getYear());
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
