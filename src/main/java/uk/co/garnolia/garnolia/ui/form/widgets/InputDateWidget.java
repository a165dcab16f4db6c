/*
 * Shows a date option as text in a full display format, stores it back in a separate PM format,
 * and lets the user pick a new date from a calendar dialog. getInputHolder seeds the text from the
 * stored value. A text watcher then converts every edit back through getPMXDate into the option's
 * value. The holder's change button opens the dialog, and the dialog's result is written to the
 * text field, which in turn fires that watcher.
 */
package uk.co.garnolia.garnolia.ui.form.widgets;

import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.text.ParseException;
import java.util.Date;

import lombok.Data;
import uk.co.garnolia.garnolia.R;
import uk.co.garnolia.garnolia.data.orm.models.FormContentWidget;
import uk.co.garnolia.garnolia.data.orm.models.FormContentWidgetOption;
import uk.co.garnolia.garnolia.ui.common.activity.CommonActivityParent;
import uk.co.garnolia.garnolia.ui.common.dialogs.CalendarDatePickerFragment;
import uk.co.garnolia.garnolia.ui.common.dialogs.OnDateSelectedListener;
import uk.co.garnolia.garnolia.utils.ActivityUtils;
import uk.co.garnolia.garnolia.utils.BlankTextWatcher;
import uk.co.garnolia.garnolia.utils.Log;
import uk.co.garnolia.garnolia.view.MaterialDesignButton;

public class InputDateWidget extends InputWidget<InputDateWidget.DatePickerHolder>{

    public InputDateWidget(View itemView) {
        super(itemView);
    }


    /**
     * The required marker is shown only for required options. The error appears only once a save
     * has been attempted and the option reports itself invalid.
     */
    @Override
    public DatePickerHolder getInputHolder(final CommonActivityParent activity, ViewGroup container, FormContentWidget widget, final FormContentWidgetOption option, boolean hasAttemptedSave) {
        DatePickerHolder datePickerHolder = new DatePickerHolder(activity, container);
        if(option.getRequired() == 1) {
            datePickerHolder.required.setVisibility(View.VISIBLE);
            if(hasAttemptedSave && !option.isValid()) {
                datePickerHolder.editTextView.setError("Field is required");
            }
        } else {
            datePickerHolder.required.setVisibility(View.GONE);
        }

        // A stored value that the PM format cannot parse is skipped, leaving the field empty
        // instead of failing.
        if(option.getValue() != null) {
            try {
                Date date = ActivityUtils.getPMDateFormat().parse(option.getValue());
                datePickerHolder.editTextView.setText(ActivityUtils.getFullDateFormat().format(date));
            } catch (ParseException ignored) {
            }
        }

        // A non-empty id must be a parseable integer; it becomes the edit text's view id.
        if(option.getId() != null && !option.getId().equals("")) {
            datePickerHolder.editTextView.setId(Integer.parseInt(option.getId()));
        }

        // Added after the initial setText so that seeding does not rewrite the stored value. From
        // then on, each change, whether typed or from the picker, stores the PM-format equivalent.
        datePickerHolder.editTextView.addTextChangedListener(new BlankTextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                option.setValue(getPMXDate(editable.toString()));
            }
        });

        container.addView(datePickerHolder.root);
        return datePickerHolder;
    }

    /**
     * Converts display text to the PM format. Empty input gives "", and text the full format
     * cannot parse is logged and also gives "", so the option's value is cleared.
     */
    public String getPMXDate(String fullFormDate) {
        if(fullFormDate.equals("")) {
            return "";
        } else {
            try {
                Date date = ActivityUtils.getFullDateFormat().parse(fullFormDate);
                return ActivityUtils.getPMDateFormat().format(date);
            } catch (ParseException e) {
                Log.e(e);
                return "";
            }
        }
    }

    @Data
    public static class DatePickerHolder extends NestedViewHolder {

        View root;
        EditText editTextView;
        MaterialDesignButton changeButton;
        View required;

        public DatePickerHolder(final CommonActivityParent activity, ViewGroup container) {
            root = LayoutInflater.from(activity).inflate(R.layout.view_form_inputwidget_date, container, false);
            editTextView = root.findViewById(R.id.dateOfBirth);
            required = root.findViewById(R.id.required);
            changeButton = root.findViewById(R.id.changeDateOfBirth);

            // The dialog is given the current display text. The chosen year, month and day are
            // joined with hyphens, with no zero padding, parsed with the PM format and shown in
            // the full format. If the PM format rejects that string, the exception is logged and
            // the text is left unchanged.
            changeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CalendarDatePickerFragment.showDatePickerDialog(activity.getSupportFragmentManager(), editTextView.getText().toString(), new OnDateSelectedListener() {
                        @Override
                        public void onDateSelected(int day, int month, int year) {
                            try {
                                String dateString = year + "-" + month + "-" + day;
                                String date = ActivityUtils.getFullDateFormat().format(ActivityUtils.getPMDateFormat().parse(dateString));
                                editTextView.setText(date);
                            } catch (ParseException e) {
                                Log.e(e);
                            }
                        }
                    });
                }
            });
        }

        /**
         * Only the change button is toggled; the text field keeps its own enabled state.
         */
        @Override
        public void setEnabled(boolean enabled) {
            changeButton.setEnabled(enabled);
        }
    }
}
