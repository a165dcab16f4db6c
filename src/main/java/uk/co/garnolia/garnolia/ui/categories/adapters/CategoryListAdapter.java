/*
 * Base RecyclerView adapter for category lists. It keeps the items, serves them by position, shows
 * or hides an optional empty view and holds one item-click listener that the subclasses' view
 * holders call. Subclasses supply view creation and binding, and they read content,
 * itemCurrentlyOpened and the listener directly.
 */
package uk.co.garnolia.garnolia.ui.categories.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class CategoryListAdapter<T, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    private View emptyView;
    protected List<T> content;
    /**
     * -1 marks no row as opened, since no position equals it.
     */
    protected int itemCurrentlyOpened = -1;
    protected OnCategoryItemClickListener mOnItemClickListener;

    public CategoryListAdapter(List<T> content) {
        // The items are copied into a new synchronized list, so later changes to the caller's list
        // do not reach the adapter.
        this.content = Collections.synchronizedList(new ArrayList<>());
        this.content.addAll(content);
    }

    @Override
    public int getItemCount() {
        return content.size();
    }

    public T getItem(int position) {
        // Out-of-range positions give null instead of throwing: with three items, both 3 and -1
        // return null.
        return ((content.size() > position && position >= 0) ? content.get(position) : null);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void setContent(List<T> list) {
        // Unlike the constructor, this keeps the given list as it is, and null becomes an empty
        // list whose count is 0.
        this.content = (list == null) ? new ArrayList<>() : list;
        // The empty view is toggled from the new item count before RecyclerView is told to redraw.
        onChanged();
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnCategoryItemClickListener onItemClickListener) {
        mOnItemClickListener = onItemClickListener;
    }

    public void onChanged() {
        if (emptyView != null) {
            if (getItemCount() == 0)
                emptyView.setVisibility(View.VISIBLE);
            else
                emptyView.setVisibility(View.GONE);
        }
    }

    public void setEmptyView(View emptyView) {
        this.emptyView = emptyView;
    }

    public interface OnCategoryItemClickListener<T> {
        void onClick(View view, T item);
    }
}
