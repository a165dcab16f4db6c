/*
 * Shows the product filters as a list of grouped headers and checkable values, and keeps the
 * shared ActiveFilters in step with the ticks. setFilters flattens each filter that has several
 * values into a header row followed by one row per value, and builds a parallel list of checked
 * states from the filters that are already active. Both lists are rebuilt only on the main thread,
 * using the supplied handler when the call comes from elsewhere. View holders read the checked
 * list when binding. Ticking or unticking a row writes back to that list and adds or removes the
 * row's single-value filter in ActiveFilters.
 */
package uk.co.garnolia.garnolia.ui.payments.common.adapter;

import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import uk.co.garnolia.garnolia.R;
import uk.co.garnolia.garnolia.data.orm.models.payments.ProductFilter;
import uk.co.garnolia.garnolia.ui.payments.common.utils.ActiveFilters;

public class FilterAdapter extends RecyclerView.Adapter<FilterAdapter.FilterViewHolder>{

    /**
     * Row kinds returned by getItemViewType and used by onCreateViewHolder to pick the layout and
     * holder.
     */
    private static final int FILTER_ITEM = 0;
    private static final int FILTER_HEADER = 1;

    /**
     * mFilterItems and mChecked are parallel: entry i of mChecked is the tick state of row i, and
     * headers hold a false placeholder so the indexes line up.
     */
    private List<ProductFilterWrapper> mFilterItems = new ArrayList<>();
    public List<Boolean> mChecked = new ArrayList<>();
    /**
     * Used to move work onto the main thread, so it must be a handler on the main looper.
     */
    Handler mHandler;

    public FilterAdapter(Handler handler){
        super();

        mHandler = handler;
    }

    //filters is _all_ available filters. activeFilters are the ones currently active
    public void setFilters(final List<ProductFilter> filters, final List<ProductFilter> activeFilters){
        // Off the main thread the call re-posts itself with the same arguments and returns, so the
        // lists are only ever changed on the thread that the RecyclerView reads them from.
        if(Looper.myLooper() != Looper.getMainLooper()) {
            // the lists are read by the RecyclerView on the main thread, so change them there
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    setFilters(filters, activeFilters);
                }
            });
            return;
        }
        mFilterItems.clear();
        mChecked.clear();
        for(ProductFilter filter : filters) {
            // Filters with only one value, or none, get no header and no rows, so they never
            // appear in the list.
            if(filter.getFilterValue().length > 1) {
                mFilterItems.add(new ProductFilterWrapper(filter.getFilterHumanReadableField()));
                // Placeholder that keeps mChecked the same length as mFilterItems.
                mChecked.add(false);
                for(int i = 0; i < filter.getFilterValue().length; i++) {
                    String title = filter.getFilterTitle()[i];
                    String value = filter.getFilterValue()[i];
                    // Each value becomes its own filter with a single title and value, so ticking
                    // it adds just that value to ActiveFilters.
                    mFilterItems.add(new ProductFilterWrapper(new ProductFilter(filter.getId(), filter.getFilterField(), filter.getFilterHumanReadableField(), title, value)));

                    // A row starts ticked if any active filter on the same field lists this value;
                    // for example field colour with values red and blue, and colour with blue
                    // active, gives mChecked false, false, true for the header, red and blue.
                    Boolean checked = false;
                    for(ProductFilter activeFilter : activeFilters) {
                        for(String activeValue : activeFilter.getFilterValue()) {
                            if (value != null && value.equals(activeValue) && activeFilter.getFilterField().equals(filter.getFilterField())) {
                                checked = true;
                            }
                        }
                    }
                    mChecked.add(checked);
                }
            }
        }
        notifyDataSetChangedSafe();
    }

    /**
     * Calls notifyDataSetChanged directly on the main thread; otherwise the call is posted through
     * the handler.
     */
    private void notifyDataSetChangedSafe(){
        if(Looper.myLooper() == Looper.getMainLooper()) {
            notifyDataSetChanged();
        } else {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    FilterAdapter.this.notifyDataSetChanged();
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return mFilterItems.size();
    }

    @Override
    public int getItemViewType(int position) {
        return mFilterItems.get(position).isHeader() ? FILTER_HEADER : FILTER_ITEM;
    }

    @Override
    public FilterViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View toReturnView;
        FilterViewHolder holder = null;
        if(viewType == FILTER_ITEM){
            toReturnView = LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_filter_item, parent, false);
            holder =  new FilterItemViewHolder(toReturnView);
        }else if(viewType == FILTER_HEADER){
            toReturnView = LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_filter_heading, parent, false);
            // Header rows get the primary colour as their background when they are created, so
            // binding does not have to set it.
            toReturnView.getRootView().setBackgroundColor(parent.getContext().getResources().getColor(R.color.appPrimaryColour));
            holder = new FilterHeaderViewHolder(toReturnView);
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(FilterViewHolder holder, int position) {
        holder.set(mFilterItems.get(position), position);
    }

    public class FilterViewHolder extends RecyclerView.ViewHolder{

        public FilterViewHolder(View itemView) {
            super(itemView);
        }

        /**
         * No-op in the base holder; each subclass fills its own views.
         */
        public void set(ProductFilterWrapper filterWrapper, int index){

        }

    }

    public class FilterItemViewHolder extends FilterViewHolder{

        private TextView textView;
        private CheckBox checkBox;
        private View mCheckboxContainer;
        private int index;
        /**
         * Set while set() changes the checkbox, so restoring a recycled row's state does not write
         * to mChecked or add or remove filters in ActiveFilters.
         */
        private boolean mIgnoreCheckChange = false;

        public FilterItemViewHolder(View itemView) {
            super(itemView);
            textView = (TextView)itemView.findViewById(R.id.textView);
            checkBox = (CheckBox)itemView.findViewById(R.id.checkBox);
            mCheckboxContainer = itemView.findViewById(R.id.checkboxContainer);
            mCheckboxContainer.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Forwarding the click lets the whole container toggle the box and run
                            // the same listener as a direct tap.
                            checkBox.performClick();
                        }
                    });
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    if (!mIgnoreCheckChange) {
                        // index is the adapter position stored by the last set(), so the tick is
                        // written to this row's entry and its own wrapped filter.
                        mChecked.set(index, b);
                        if (b) {
                            //checkbox has just been ticked so add filter
                            ActiveFilters.addFilter(mFilterItems.get(index).filter);
                        } else {
                            //checkbox has just been unticked so remove that filter
                            ActiveFilters.removeFilter(mFilterItems.get(index).filter);
                        }
                    }
                }
            });
        }

        @Override
        public void set(ProductFilterWrapper filter, int index) {
            this.index = index;
            // Shows the first title of the single-value filter that setFilters built for this row.
            textView.setText(filter.filter.getFilterTitle()[0]);
            mIgnoreCheckChange = true;
            // The checkbox is set from mChecked instead of being left as it was, because recycled
            // holders keep the state of the row they showed before.
            checkBox.setChecked(mChecked.get(index));
            mIgnoreCheckChange = false;
        }
    }

    public class FilterHeaderViewHolder extends FilterViewHolder{

        private TextView textView;
        private View shadow;

        public FilterHeaderViewHolder(View itemView) {
            super(itemView);
            textView = (TextView)itemView.findViewById(R.id.textView);
            shadow = itemView.findViewById(R.id.shadow);
        }

        @Override
        public void set(ProductFilterWrapper filter, int position) {
            textView.setText(filter.title);
            // The shadow line is hidden on the first header only, since nothing sits above it.
            if(position == 0){
                shadow.setVisibility(View.GONE);
            }else{
                shadow.setVisibility(View.VISIBLE);
            }

        }
    }

    /**
     * Wraps either a header title or a single-value filter, and whichever constructor is used
     * leaves the other field null.
     */
    public static class ProductFilterWrapper{

        public ProductFilterWrapper(String title){
            this.title = title;
        }

        public ProductFilterWrapper(ProductFilter filter){
            this.filter = filter;
        }

        public boolean isHeader(){
            // A wrapper counts as a header only when it has a title, so the item constructor,
            // which leaves title null, always gives an item row.
            return title != null;
        }

        String title;
        ProductFilter filter;

    }
}
