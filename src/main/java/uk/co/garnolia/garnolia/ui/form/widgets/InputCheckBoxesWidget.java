/*
 * Builds one checkbox per option of a form widget and keeps each option's selected flag and value
 * in step with its box. The base fill clears the container and calls getInputHolder once per
 * option. Each call inflates a checkbox, seeds it from the option, attaches a listener and adds
 * the box to the container.
 */
package uk.co.garnolia.garnolia.ui.form.widgets;

import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import uk.co.garnolia.garnolia.R;
import uk.co.garnolia.garnolia.data.orm.models.FormContentWidget;
import uk.co.garnolia.garnolia.data.orm.models.FormContentWidgetOption;
import uk.co.garnolia.garnolia.ui.common.activity.CommonActivityParent;

public class InputCheckBoxesWidget extends InputWidget<InputCheckBoxesWidget.CheckboxHolder> {

    public InputCheckBoxesWidget(View itemView) {
        super(itemView);
    }

    /**
     * The box starts checked if the option is marked selected or its value is "1" or "on", so a
     * stored "1" shows a ticked box. The option id must be non-null and, unless empty, a parseable
     * integer, or the lookup or parse throws.
     */
    @Override
    public CheckboxHolder getInputHolder(CommonActivityParent activity, ViewGroup container, final FormContentWidget widget,  final FormContentWidgetOption option, boolean hasAttemptedSave) {
        CheckboxHolder holder = new CheckboxHolder((CheckBox) LayoutInflater.from(activity).inflate(R.layout.view_form_inputwidget_checkbox, container, false));
        if (!option.getId().equals("")) {
            holder.checkbox.setId(Integer.parseInt(option.getId()));
        }
        if(option.getText() != null) {
            holder.checkbox.setText(Html.fromHtml(option.getText()));
        }
        if(option.isSelected() || (option.getValue() != null && (option.getValue().equals("1") || option.getValue().equals("on")))) {
            holder.checkbox.setChecked(true);
        }

        // The listener is attached after setChecked, so seeding the box does not write back to the
        // option. Later taps set the selected flag and store "on" or "off"; for example, unticking
        // a box stored as "1" leaves "off".
        holder.checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                    option.setSelected(true);
                    option.setValue("on");
                } else {
                    option.setSelected(false);
                    option.setValue("off");
                }
            }
        });

        container.addView(holder.checkbox);
        return holder;
    }

    /**
     * Wraps the inflated checkbox so the base fill can toggle it through setEnabled.
     */
    public static class CheckboxHolder extends NestedViewHolder {

        CheckBox checkbox;

        public CheckboxHolder(CheckBox checkbox) {
            this.checkbox = checkbox;
        }

        @Override
        public void setEnabled(boolean enabled) {
            checkbox.setEnabled(enabled);
        }
    }
}
