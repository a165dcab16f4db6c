/*
 * Base for form widgets made of a title, a description and a container holding one nested input
 * per option. fill renders the title and description as HTML and empties the container. It then
 * asks the subclass's getInputHolder to build and add a view for each option, and applies the
 * enabled flag through the returned holder. Holders are not kept, so each fill rebuilds every
 * option view from the options' current state.
 */
package uk.co.garnolia.garnolia.ui.form.widgets;

import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import uk.co.garnolia.garnolia.R;
import uk.co.garnolia.garnolia.data.orm.models.FormContentWidget;
import uk.co.garnolia.garnolia.data.orm.models.FormContentWidgetOption;
import uk.co.garnolia.garnolia.ui.common.activity.CommonActivityParent;
import uk.co.garnolia.garnolia.ui.form.FormAdapter;

public abstract class InputWidget<HOLDER extends InputWidget.NestedViewHolder> extends FormAdapter.FormHolder {

    /**
     * Title, description and container are looked up once, so any layout used with this class must
     * provide these ids.
     */
    TextView mTitle;
    TextView mDescription;
    LinearLayout mContainer;


    public static int getLayoutResourceId() {
        return R.layout.view_form_inputwidget_container;
    }

    public InputWidget(View itemView) {
        super(itemView);
        mTitle = itemView.findViewById(R.id.title);
        mDescription = itemView.findViewById(R.id.description);
        mContainer = itemView.findViewById(R.id.container);
    }

    /**
     * Implementations add their view to the container themselves; the caller uses the result only
     * for setEnabled.
     */
    public abstract HOLDER getInputHolder(CommonActivityParent activity, ViewGroup container, FormContentWidget widget, FormContentWidgetOption option, boolean hasAttemptedSave);

    @Override
    public void fill(CommonActivityParent activity, FormContentWidget widget, boolean enabled, boolean hasAttemptedSave) {
        // A null title or description leaves that view as it was, an empty one hides it, and
        // anything else is shown as HTML.
        if(widget.getTitle() != null) {
            if(widget.getTitle().equals("")) {
                mTitle.setVisibility(View.GONE);
            } else {
                mTitle.setVisibility(View.VISIBLE);
                mTitle.setText(Html.fromHtml(widget.getTitle()));
            }
        }
        if(widget.getDesc() != null) {
            if(widget.getDesc().equals("")) {
                mDescription.setVisibility(View.GONE);
            } else {
                mDescription.setVisibility(View.VISIBLE);
                mDescription.setText(Html.fromHtml(widget.getDesc()));
            }
        }
        // Clearing first keeps repeated fills from stacking duplicate option views.
        mContainer.removeAllViews();
        for(FormContentWidgetOption option: widget.getOptions()) {
            HOLDER inputHolder = getInputHolder(activity, mContainer, widget, option, hasAttemptedSave);
            inputHolder.setEnabled(enabled);
        }
    }

    /**
     * Minimal handle on one option's view, used only to apply the enabled state.
     */
    public static abstract class NestedViewHolder {
       public abstract void setEnabled(boolean enabled);
    }
}
