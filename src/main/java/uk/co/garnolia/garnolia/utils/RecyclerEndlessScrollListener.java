package uk.co.garnolia.garnolia.utils;

import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * Calls {@link #onLoadNextSet()}, through the given Handler, when a list with a LinearLayoutManager
 * is scrolled down to within a few rows of its end.
 */
public abstract class RecyclerEndlessScrollListener extends RecyclerView.OnScrollListener {
    private static final int VISIBLE_THRESHOLD = 3;

    private final Handler mHandler;
    private boolean mLoadPosted = false;

    public RecyclerEndlessScrollListener(Handler handler) {
        mHandler = handler;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        // Only downward scrolls can reach the end. While a load is posted, more scroll events are
        // ignored so it is requested once.
        if (dy <= 0 || mLoadPosted || !(recyclerView.getLayoutManager() instanceof LinearLayoutManager)) {
            return;
        }
        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        int lastVisible = layoutManager.findLastVisibleItemPosition();
        // With 20 items, this is met once row 16 (20 − 1 − 3) is visible.
        if (lastVisible != RecyclerView.NO_POSITION && lastVisible >= layoutManager.getItemCount() - 1 - VISIBLE_THRESHOLD) {
            mLoadPosted = true;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Cleared before loading, so a later scroll near the end can ask for another
                    // set.
                    mLoadPosted = false;
                    onLoadNextSet();
                }
            });
        }
    }

    /** Called when the next set of items should be loaded. */
    public abstract void onLoadNextSet();
}
