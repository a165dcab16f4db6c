/*
 * Single-line text input reconfigured as a four-line text area; everything else is inherited.
 */
package uk.co.garnolia.garnolia.ui.form.widgets;

import android.text.InputType;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

public class InputMultiLineTextWidget extends InputSingleLineTextWidget {

    public InputMultiLineTextWidget(View itemView) {
        super(itemView);
    }

    /**
     * IME_FLAG_NO_EXTRACT_UI keeps editing inside the field instead of a full-screen extract
     * editor. setLines fixes the field's height at four lines.
     */
    @Override
    public void setUpEditText(EditText editText) {
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        editText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        editText.setLines(4);
    }
}
