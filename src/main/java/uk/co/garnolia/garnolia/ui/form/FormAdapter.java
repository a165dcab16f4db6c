/*
 * Drives a form shown in a RecyclerView. Each FormContentWidget's type picks which FormHolder
 * subclass and layout is built, and binding hands the widget to that holder's fill, together with
 * adapter-wide enabled and show-invalid flags. The same widget list also backs form-level queries:
 * they walk every widget's options to check validity, detect and clear edits, and read or write
 * values keyed by option id. Before setWidgets is called the form is empty and every query sees no
 * options.
 */
package uk.co.garnolia.garnolia.ui.form;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import uk.co.garnolia.garnolia.data.orm.models.FormContentWidget;
import uk.co.garnolia.garnolia.data.orm.models.FormContentWidgetOption;
import uk.co.garnolia.garnolia.ui.common.activity.CommonActivityParent;
import uk.co.garnolia.garnolia.ui.form.widgets.HeadingParagraphWidget;
import uk.co.garnolia.garnolia.ui.form.widgets.HeadingSubWidget;
import uk.co.garnolia.garnolia.ui.form.widgets.HeadingWidget;
import uk.co.garnolia.garnolia.ui.form.widgets.InputCheckBoxesWidget;
import uk.co.garnolia.garnolia.ui.form.widgets.InputDateWidget;
import uk.co.garnolia.garnolia.ui.form.widgets.InputEmailAddressWidget;
import uk.co.garnolia.garnolia.ui.form.widgets.InputMultiLineTextWidget;
import uk.co.garnolia.garnolia.ui.form.widgets.InputRadioBoxesWidget;
import uk.co.garnolia.garnolia.ui.form.widgets.InputSingleLineTextWidget;

public class FormAdapter extends RecyclerView.Adapter<FormAdapter.FormHolder> {
    CommonActivityParent mActivity;

    /**
     * Wrapped with synchronizedList so single calls lock the list; setWidgets clears and refills
     * this same object rather than replacing it.
     */
    List<FormContentWidget> mWidgets = Collections.synchronizedList(new ArrayList<FormContentWidget>());

    /**
     * Passed to every holder on bind; true by default so fields start editable.
     */
    private boolean mEnabled = true;

    /**
     * Also passed on bind; false by default so invalid fields are not flagged until the caller
     * asks.
     */
    private boolean mShowInvalid = false;

    public FormAdapter(CommonActivityParent activity) {
        mActivity = activity;
    }

    @Override
    public FormHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Each type constant maps to one holder class inflated from that class's own layout; any
        // other type falls through to null.
        if (viewType == FormContentWidget.TYPE_DISPLAY_HEADING) {
            return new HeadingWidget(LayoutInflater.from(mActivity).inflate(HeadingWidget.getLayoutResourceId(), parent, false));
        } else if (viewType == FormContentWidget.TYPE_DISPLAY_SUBHEADING) {
            return new HeadingSubWidget(LayoutInflater.from(mActivity).inflate(HeadingSubWidget.getLayoutResourceId(), parent, false));
        } else if (viewType == FormContentWidget.TYPE_DISPLAY_PARAGRAPH) {
            return new HeadingParagraphWidget(LayoutInflater.from(mActivity).inflate(HeadingParagraphWidget.getLayoutResourceId(), parent, false));
        } else if (viewType == FormContentWidget.TYPE_INPUT_RADIO_BOXES) {
            return new InputRadioBoxesWidget(LayoutInflater.from(mActivity).inflate(InputRadioBoxesWidget.getLayoutResourceId(), parent, false));
        } else if (viewType == FormContentWidget.TYPE_INPUT_CHECK_BOXES) {
            return new InputCheckBoxesWidget(LayoutInflater.from(mActivity).inflate(InputCheckBoxesWidget.getLayoutResourceId(), parent, false));
        } else if (viewType == FormContentWidget.TYPE_INPUT_SINGLE_LINE_TEXT) {
            return new InputSingleLineTextWidget(LayoutInflater.from(mActivity).inflate(InputSingleLineTextWidget.getLayoutResourceId(), parent, false));
        } else if (viewType == FormContentWidget.TYPE_INPUT_MULTI_LINE_TEXT) {
            return new InputMultiLineTextWidget(LayoutInflater.from(mActivity).inflate(InputMultiLineTextWidget.getLayoutResourceId(), parent, false));
        } else if (viewType == FormContentWidget.TYPE_INPUT_DATE) {
            return new InputDateWidget(LayoutInflater.from(mActivity).inflate(InputDateWidget.getLayoutResourceId(), parent, false));
        } else if (viewType == FormContentWidget.TYPE_INPUT_EMAIL_ADDRESS) {
            return new InputEmailAddressWidget(LayoutInflater.from(mActivity).inflate(InputEmailAddressWidget.getLayoutResourceId(), parent, false));
        }

        return null;
    }

    @Override
    public void onBindViewHolder(FormHolder formHolder, int i) {
        // Positions past the list are skipped, leaving the holder unfilled.
        if (mWidgets.size() > i) {
            final FormContentWidget formContentWidget = mWidgets.get(i);

            formHolder.fill(mActivity, formContentWidget, mEnabled, mShowInvalid);
        }
    }

    @Override
    public int getItemCount() {
        return mWidgets.size();
    }

    /**
     * Returns the widget's own type so onCreateViewHolder can match it; a position past the list
     * gives -1.
     */
    @Override
    public int getItemViewType(int position) {
        if (mWidgets.size() > position){
            return mWidgets.get(position).getType();
        }

        return -1;
    }

    /**
     * Copies the caller's widgets into the existing list, so later changes to the caller's list do
     * not reach the adapter, then redraws every row. The argument must not be null.
     */
    public void setWidgets(List<FormContentWidget> widgets) {
        mWidgets.clear();
        mWidgets.addAll(widgets);
        notifyDataSetChanged();
    }

    /**
     * Stops at the first invalid option and returns true when there are no widgets or options. For
     * example, options that are valid, valid, then invalid give false at the third.
     */
    public boolean isContentValid(){
        for(FormContentWidget widget : mWidgets){
            for(FormContentWidgetOption option : widget.getOptions()){
                if(!option.isValid()){
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * True as soon as any option reports a change; an empty form gives false.
     */
    public boolean hasContentChanged(){
        for(FormContentWidget widget : mWidgets){
            for(FormContentWidgetOption option : widget.getOptions()){
                if(option.isChanged()){
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Clearing every option's flag makes hasContentChanged return false until an option is marked
     * changed again.
     */
    public void setContentUnchanged(){
        for(FormContentWidget widget : mWidgets){
            for(FormContentWidgetOption option : widget.getOptions()){
                option.setChanged(false);
            }
        }
    }

    /**
     * Holds one entry per option id. If two options share an id, the later one in widget order
     * wins, since put overwrites.
     */
    public HashMap<String, String> getValues(){
        HashMap<String, String> toReturn = new HashMap<>();

        for(FormContentWidget widget : mWidgets){
            for(FormContentWidgetOption option : widget.getOptions()){
                toReturn.put(
                        option.getId(),
                        option.getValue()
                );
            }
        }

        return toReturn;
    }

    /**
     * Only options whose id is a key are updated, and the others keep their value; a key mapped to
     * null sets null.
     */
    public void setValues(HashMap<String, String> values){
        for(FormContentWidget widget : mWidgets){
            for(FormContentWidgetOption option : widget.getOptions()){
                if(values.containsKey(option.getId())){
                    option.setValue(
                            values.get(option.getId())
                    );
                }
            }
        }
    }

    /**
     * Redraws all rows because each holder reads the flag only when it is filled.
     */
    public void setEnabled(boolean enabled) {
        this.mEnabled = enabled;
        notifyDataSetChanged();
    }

    /**
     * Unlike setEnabled this does not redraw, so the flag reaches rows only at their next bind.
     */
    public void setShowInvalid(boolean showInvalid){
        mShowInvalid = showInvalid;
    }
    /**
     * Each widget type subclasses this and maps a widget onto its inflated views in fill, which
     * runs on every bind, including for recycled holders.
     */
    public abstract static class FormHolder extends RecyclerView.ViewHolder {
        public FormHolder(View itemView) {
            super(itemView);
        }

        public abstract void fill(CommonActivityParent activity, FormContentWidget widget, boolean enabled, boolean showInvalid);
    }
}
