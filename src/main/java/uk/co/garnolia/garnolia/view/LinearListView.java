package uk.co.garnolia.garnolia.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

/**
 * A list that is a plain vertical {@link LinearLayout}: one child per adapter item, made again when the
 * adapter's data changes (for short lists inside a scrolling screen).
 */
public class LinearListView extends LinearLayout {

    private ListAdapter mAdapter;
    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            fill();
        }
    };

    public LinearListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setAdapter(ListAdapter adapter) {
        // Detaching from the old adapter stops its changes from refilling this view.
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mObserver);
        }
        mAdapter = adapter;
        // The adapter must not be null, since it is registered and read here.
        mAdapter.registerDataSetObserver(mObserver);
        fill();
    }

    private void fill() {
        // All children are rebuilt on every change, with no view reuse (convertView is null), so
        // the cost grows with the list.
        removeAllViews();
        for (int i = 0; i < mAdapter.getCount(); i++) {
            addView(mAdapter.getView(i, null, this));
        }
    }
}
