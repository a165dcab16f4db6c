/*
 * A generic single-choice list that keeps the selection as the chosen item's id rather than its
 * position. Each bound row is checked when its content's id equals the stored id, then the
 * overridable fill(content, title, description, button) fills the row's views. When a row reports
 * a selection, the listener gets that content, the id is stored, and every row is rebound so that
 * only one stays checked.
 */
package uk.co.garnolia.garnolia.ui.payments.common.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import uk.co.garnolia.garnolia.ui.common.adapter.RadioListViewHolder;
import uk.co.garnolia.garnolia.view.ManualSetRadioButton;

/**
 * Content must expose an id, because selection is matched by comparing ids.
 */
public class RadioListAdapter<CONTENT extends RadioListAdapter.IdAccessible> extends RecyclerView.Adapter<RadioListAdapter.RadioItemViewHolder> {

    public interface IdAccessible{
        String getId();
    }

    private OnItemSelectListener mOnItemSelectedListener;
    List<CONTENT> mContent = Collections.synchronizedList(new ArrayList<CONTENT>());
    /**
     * Held as an id so the selection survives setContent replacing the items, as long as the same
     * id is still present.
     */
    private String mSelectedId;

    public void setOnItemSelectedListener(OnItemSelectListener<CONTENT> listener){
        mOnItemSelectedListener = listener;
    }

    public void setContent(List<CONTENT> options){
        mContent.clear();
        mContent.addAll(options);
        notifyDataSetChanged();
    }

    public void setSelectedId(String selectedId){
        // Only stores the id; rows already on screen keep their checked state until they are next
        // bound.
        mSelectedId = selectedId;

    }

    @Override
    public RadioListAdapter<CONTENT>.RadioItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RadioItemViewHolder(parent);
    }

    @Override
    public void onBindViewHolder(RadioListAdapter.RadioItemViewHolder holder, int position) {
        // Skips binding when the position is outside the current content.
        if(mContent.size() > position){
            holder.fill(mContent.get(position));
        }
    }

    @Override
    public int getItemCount() {
        return mContent.size();
    }

    public class RadioItemViewHolder extends RadioListViewHolder{

        private CONTENT mContent;

        public RadioItemViewHolder(ViewGroup parent){
            super(parent);
        }

        public void fill(CONTENT content){
            mContent = content;
            // The radio button is set on every bind, both on and off, because a recycled holder
            // keeps the state of its previous row.
            if(mSelectedId != null && mSelectedId.equals(content.getId())){
                mRadioButton.setChecked(true, 0);
            }else{
                mRadioButton.setChecked(false, 0);
            }
            // The base fill does nothing, so a plain RadioListAdapter leaves titles and
            // descriptions as the layout gives them.
            RadioListAdapter.this.fill(content, mTitle, mDescription, mRadioButton);
        }

        @Override
        public void onItemSelected() {
            // The listener is told before the stored id changes, then all rows are rebound so the
            // old selection is unchecked.
            if(mOnItemSelectedListener != null){
                mOnItemSelectedListener.onItemSelected(mContent);
            }
            mSelectedId = mContent.getId();
            notifyDataSetChanged();
        }
    }

    //subclasses fill the row's views for the given content
    public void fill(CONTENT content, TextView title, TextView description, ManualSetRadioButton button){

    }

    public interface OnItemSelectListener<CONTENT>{
        void onItemSelected(CONTENT content);
    }
}
