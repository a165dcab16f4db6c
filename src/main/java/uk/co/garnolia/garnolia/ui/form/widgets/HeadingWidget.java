/*
 * Renders a form widget's content as HTML in a single text view, with no input controls. The text
 * view is looked up once in the constructor and refilled on each fill call. The enabled and
 * save-attempt flags passed to fill are ignored.
 */
package uk.co.garnolia.garnolia.ui.form.widgets;

import android.text.Html;
import android.view.View;
import android.widget.TextView;

import uk.co.garnolia.garnolia.R;
import uk.co.garnolia.garnolia.data.orm.models.FormContentWidget;
import uk.co.garnolia.garnolia.ui.common.activity.CommonActivityParent;

public class HeadingWidget extends NoneInputWidget {

    TextView heading;

    public HeadingWidget(View itemView) {
        super(itemView);
        heading = itemView.findViewById(R.id.textView);
    }

    public static int getLayoutResourceId() {
        return R.layout.view_form_heading;
    }

    @Override
    public void fill(CommonActivityParent activity, FormContentWidget data, boolean enabled, boolean hasAttemptedSave) {
        heading.setText(Html.fromHtml(data.getContent()));
    }
}
