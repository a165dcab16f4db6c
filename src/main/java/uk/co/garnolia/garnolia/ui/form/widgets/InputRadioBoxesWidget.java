/*
 * Builds one radio button per option inside a radio group so that at most one option reads as
 * chosen. The layout's container is the group, and the base fill rebuilds its buttons on each
 * call. This class's fill then makes sure one button is checked. Checking a button clears the
 * value of every option in the widget and stores "on" on the chosen one.
 */
package uk.co.garnolia.garnolia.ui.form.widgets;

import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import uk.co.garnolia.garnolia.R;
import uk.co.garnolia.garnolia.data.orm.models.FormContentWidget;
import uk.co.garnolia.garnolia.data.orm.models.FormContentWidgetOption;
import uk.co.garnolia.garnolia.ui.common.activity.CommonActivityParent;

public class InputRadioBoxesWidget extends InputWidget<InputRadioBoxesWidget.RadioHolder> {

    /**
     * Same view as the inherited mContainer, found by the same id but typed as a RadioGroup.
     */
    RadioGroup mRadioGroup;

    public InputRadioBoxesWidget(View itemView) {
        super(itemView);
        mRadioGroup = itemView.findViewById(R.id.container);
    }

    public static int getLayoutResourceId() {
        return R.layout.view_form_inputwidget_radio_container;
    }

    /**
     * A button starts checked when its option is selected or holds "1" or "on". The option id must
     * be non-null and, if non-empty, a parseable integer.
     */
    @Override
    public RadioHolder getInputHolder(CommonActivityParent activity, ViewGroup container, final FormContentWidget widget, final FormContentWidgetOption option, boolean hasAttemptedSave) {
        RadioHolder holder = new RadioHolder((RadioButton) LayoutInflater.from(activity).inflate(R.layout.view_form_inputwidget_radio, container, false));
        if (!option.getId().equals("")) {
            holder.radioButton.setId(Integer.parseInt(option.getId()));
        }
        if (option.getText() != null) {
            holder.radioButton.setText(Html.fromHtml(option.getText()));
        }
        if (option.isSelected() || (option.getValue() != null && (option.getValue().equals("1") || option.getValue().equals("on")))) {
            holder.radioButton.setChecked(true);
        }

        // Set after the initial check, so seeding fires nothing. On a check, the loop variable
        // shadows the parameter, so every option of the widget is cleared to "" before this
        // button's own option is set to "on". Unchecking changes nothing, because the newly
        // checked sibling does the clearing.
        holder.radioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    for (FormContentWidgetOption option : widget.getOptions()) {
                        option.setValue("");
                    }
                    option.setValue("on");
                }
            }
        });

        container.addView(holder.radioButton);
        return holder;
    }

    /**
     * After the buttons are rebuilt, the first one is checked if none is, and its listener then
     * stores "on" on the first option. With three unselected options, option one becomes "on" and
     * the other two "". An empty option list leaves the group empty.
     */
    @Override
    public void fill(CommonActivityParent activity, FormContentWidget widget, boolean enabled, boolean hasAttemptedSave) {
        super.fill(activity, widget, enabled, hasAttemptedSave);

        // Check if any of the widgets are checked
        boolean checked = false;
        for(int i = 0; i < mContainer.getChildCount(); i++) {
            // The cast holds because the container is cleared first and getInputHolder adds only
            // radio buttons.
            RadioButton radioButton = (RadioButton) mContainer.getChildAt(i);
            if(radioButton.isChecked()) {
                checked = true;
            }
        }

        if(!checked && mContainer.getChildCount() > 0) {
            ((RadioButton)mContainer.getChildAt(0)).setChecked(true);
        }
    }

    /**
     * Wraps the button so the base fill can toggle it through setEnabled.
     */
    public static class RadioHolder extends NestedViewHolder {

        RadioButton radioButton;

        public RadioHolder(RadioButton radioButton) {
            this.radioButton = radioButton;
        }

        @Override
        public void setEnabled(boolean enabled) {
            radioButton.setEnabled(enabled);
        }
    }
}
