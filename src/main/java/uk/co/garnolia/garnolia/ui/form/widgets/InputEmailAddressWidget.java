/*
 * Single-line text input that asks for an email keyboard and shows an email-specific error
 * message.
 */
package uk.co.garnolia.garnolia.ui.form.widgets;

import android.text.InputType;
import android.view.View;
import android.widget.EditText;

public class InputEmailAddressWidget extends InputSingleLineTextWidget {

    public InputEmailAddressWidget(View itemView) {
        super(itemView);
    }

    @Override
    public void setUpEditText(EditText editText) {
        editText.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
    }

    /**
     * Shown by the inherited getInputHolder when a required option is invalid after a save
     * attempt.
     */
    @Override
    public String getErrorString() {
        return "Invalid email";
    }
}
