/*
 * Builds one labelled text field per option and mirrors typed text into the option's value. It
 * flags required fields that fail validation after a save attempt. Subclasses reuse this flow and
 * change only setUpEditText and getErrorString, which getInputHolder calls while seeding each
 * field.
 */
package uk.co.garnolia.garnolia.ui.form.widgets;

import android.content.Context;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import lombok.Data;
import uk.co.garnolia.garnolia.R;
import uk.co.garnolia.garnolia.data.orm.models.FormContentWidget;
import uk.co.garnolia.garnolia.data.orm.models.FormContentWidgetOption;
import uk.co.garnolia.garnolia.ui.common.activity.CommonActivityParent;
import uk.co.garnolia.garnolia.utils.BlankTextWatcher;

public class InputSingleLineTextWidget extends InputWidget<InputSingleLineTextWidget.SingleLineOptionHolder> {

    public InputSingleLineTextWidget(View itemView) {
        super(itemView);
    }

    /**
     * The option's text becomes the hint on the TextInputLayout, then the subclass hook configures
     * the field. A required field shows its marker and gets the subclass error text only after a
     * failed save attempt.
     */
    @Override
    public SingleLineOptionHolder getInputHolder(CommonActivityParent activity, ViewGroup container, FormContentWidget widget, final FormContentWidgetOption option, boolean hasAttemptedSave) {
        SingleLineOptionHolder singleLineOptionHolder = new SingleLineOptionHolder(activity, container);

        singleLineOptionHolder.textInputLayout.setHint(option.getText());
        setUpEditText(singleLineOptionHolder.editTextView);
        if(option.getRequired() == 1) {
            singleLineOptionHolder.required.setVisibility(View.VISIBLE);
            if(hasAttemptedSave && !option.isValid()) {
                singleLineOptionHolder.editTextView.setError(getErrorString());
            } else {
                singleLineOptionHolder.editTextView.setError(null);
            }
        } else {
            singleLineOptionHolder.required.setVisibility(View.GONE);
        }

        // The stored value is rendered as HTML, so markup in it is shown formatted, while the
        // watcher later stores the field's plain text.
        if(option.getValue() != null) {
            singleLineOptionHolder.editTextView.setText(Html.fromHtml(option.getValue()));
        }

        if(option.getId() != null && !option.getId().equals("")) {
            singleLineOptionHolder.editTextView.setId(Integer.parseInt(option.getId()));
        }

        // Attached after setText so seeding does not write back. Every later change replaces the
        // option's value with the whole field text.
        singleLineOptionHolder.editTextView.addTextChangedListener(new BlankTextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                option.setValue(editable.toString());
            }
        });

        // The row goes into the widget's own container, which fill also passes in as container.
        mContainer.addView(singleLineOptionHolder.root);
        return singleLineOptionHolder;
    }

    /**
     * Hook for subclasses to set the input type, line count or IME options; the default keeps the
     * layout's settings.
     */
    public void setUpEditText(EditText editText) {
        // no changes
    }

    /**
     * Error text for a required option that is invalid after a save attempt; subclasses replace
     * it.
     */
    public String getErrorString() {
        return "Field cannot be empty";
    }

    /**
     * An inner, non-static class with Lombok-generated accessors. It inflates the single-line
     * layout without attaching it and finds the hint layout, the field and the required marker
     * inside it.
     */
    @Data
    public class SingleLineOptionHolder extends NestedViewHolder {

        View root;
        TextInputLayout textInputLayout;
        EditText editTextView;
        View required;

        @Override
        public void setEnabled(boolean enabled) {
            editTextView.setEnabled(enabled);
        }

        public SingleLineOptionHolder(Context context, ViewGroup container) {
            root = LayoutInflater.from(context).inflate(R.layout.view_form_inputwidget_singleline, container, false);
            textInputLayout = root.findViewById(R.id.textInputLayout);
            editTextView = root.findViewById(R.id.editText);
            required = root.findViewById(R.id.required);
        }
    }
}
