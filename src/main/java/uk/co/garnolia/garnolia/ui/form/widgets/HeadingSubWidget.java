/*
 * Sub-heading that reuses the inherited HTML text rendering and only supplies its own layout,
 * which must contain a view with the id textView.
 */
package uk.co.garnolia.garnolia.ui.form.widgets;

import android.view.View;

import uk.co.garnolia.garnolia.R;

public class HeadingSubWidget extends HeadingWidget {

    public HeadingSubWidget(View itemView) {
        super(itemView);
    }

    public static int getLayoutResourceId() {
        return R.layout.view_form_heading_sub;
    }
}
