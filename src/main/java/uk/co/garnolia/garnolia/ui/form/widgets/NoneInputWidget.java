/*
 * Base for form widgets that show content without input controls; it only passes the item view to
 * the form holder.
 */
package uk.co.garnolia.garnolia.ui.form.widgets;

import android.view.View;

import uk.co.garnolia.garnolia.ui.form.FormAdapter;

public abstract class NoneInputWidget extends FormAdapter.FormHolder {
    public NoneInputWidget(View itemView) {
        super(itemView);
    }
}
