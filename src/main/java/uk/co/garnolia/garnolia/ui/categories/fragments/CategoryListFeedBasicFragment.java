/*
 * Shows one category's feeds in a RecyclerView and adds a selection mode in the action bar for
 * starring, reading and archiving the selected feeds. The list is always drawn from local database
 * results. onResume asks CategoryQueryInteractor for the feeds, and the result event fills the
 * adapter. On a fresh creation that first result also triggers one server fetch at offset 0. A
 * successful fetch queries the database again rather than using the fetched feeds directly.
 * Scrolling near the end asks for the next page at an offset equal to the current item count,
 * until a page returns fewer than 10 feeds. EventBus events are received only between onStart and
 * onStop.
 */
package uk.co.garnolia.garnolia.ui.categories.fragments;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.MainThread;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import uk.co.garnolia.garnolia.R;
import uk.co.garnolia.garnolia.data.orm.models.Feed;
import uk.co.garnolia.garnolia.interactors.local.CategoryQueryInteractor;
import uk.co.garnolia.garnolia.interactors.server.CategoryInteractor;
import uk.co.garnolia.garnolia.service.ContextService;
import uk.co.garnolia.garnolia.ui.categories.adapters.CategoryListAdapter;
import uk.co.garnolia.garnolia.ui.categories.adapters.CategoryListFeedAdapter;
import uk.co.garnolia.garnolia.utils.BundleUtils;
import uk.co.garnolia.garnolia.utils.CategoryUtils;
import uk.co.garnolia.garnolia.utils.Log;
import uk.co.garnolia.garnolia.utils.RecyclerEndlessScrollListener;
import uk.co.garnolia.garnolia.utils.SharedPrefUtils;

public class CategoryListFeedBasicFragment extends BaseCategoryListFragment<CategoryListFeedAdapter> {
    /**
     * Preference key marking the tutorial header as dismissed; onCreateView reads it and the
     * header's done button writes it.
     */
    private static final String HIDE_HEADER = "LIST_HEADER_HAS_BEEN_DISMISSED";
    private View mHeader;
    /**
     * Feed ids to preselect on the next content load, taken from jump arguments or saved state;
     * setListContentFeeds uses them once and then clears them.
     */
    private String[] mInitialSelectedItems;
    private FeedRecyclerEndlessScrollListener mScrollListener;
    protected MenuItem readMenuItem;
    protected MenuItem removeMenuItem;
    protected MenuItem starMenuItem;
    // after first query to db from onResume, automatically query the server to see if there have been any new or updated feeds
    private boolean mRefreshTopTenAfterQuery = false;
    private boolean mHideTutorial = false;
    private boolean mOpenMenuOnCreate = false;
    /**
     * True while a next-page fetch is pending, so onLoadNextSet does not ask again; it is cleared
     * when local results or a fetch error arrive.
     */
    private boolean mLoadingMoreItems = false;
    /**
     * Direction of the star and read actions, set by selectionListener and read by
     * onOptionsItemSelected.
     */
    private boolean starThoseSelected = false;
    private boolean readThoseSelected = false;
    CategoryListFeedAdapter.SelectionListener selectionListener = new CategoryListFeedAdapter.SelectionListener() {
        @Override
        public void someItemsSelected(List<Feed> selected) {
            int starred = 0, unstarred = 0, read = 0, unread = 0;
            for (Feed feed : selected) {
                if (feed.getStarred() == 1) {
                    starred++;
                } else {
                    unstarred++;
                }
                if (feed.getRead() == 1) {
                    read++;
                } else {
                    unread++;
                }
            }
            // Ties favour starring: with 2 starred and 2 unstarred, unstarred >= starred, so the
            // action stars all of them.
            if (unstarred >= starred) {
                starThoseSelected = true;
                starMenuItem.setIcon(R.drawable.ic_white_star_on_24dp);
            } else {
                starThoseSelected = false;
                starMenuItem.setIcon(R.drawable.ic_white_star_off_24dp);
            }
            // Ties here favour unread because of the strict >: with 2 read and 2 unread, the
            // action marks all of them unread.
            if (unread > read) {
                readThoseSelected = true;
                readMenuItem.setIcon(R.drawable.ic_white_email_read_24dp);
            } else {
                readThoseSelected = false;
                readMenuItem.setIcon(R.drawable.ic_white_email_24dp);
            }
            showMenuOptions();
        }

        @Override
        public void allItemsUnselected() {
            hideMenuOptions(false);
        }
    };
    /**
     * Marks selection mode; hideMenuOptions does nothing unless this is true.
     */
    private boolean mShowingOptions = false;

    public CategoryListFeedBasicFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View toReturn = super.onCreateView(inflater, container, savedInstanceState);
        // Uses the inherited mHandler; dontTryToLoadMoreResults later detaches it.
        mScrollListener = new FeedRecyclerEndlessScrollListener(mHandler);
        mRecyclerView.addOnScrollListener(mScrollListener);
        try {
            mHeader = toReturn.findViewById(R.id.header);
            View done = mHeader.findViewById(R.id.done);
            done.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        mHideTutorial = true;
                        SharedPrefUtils.getSharedPreferences().edit().putBoolean(HIDE_HEADER, true).commit();
                        mHeader.setVisibility(View.GONE);
                    } catch (ContextService.ServiceMissingException e) {
                        e.printStackTrace();
                    }
                }
            });
            // If ServiceMissingException is thrown, mHideTutorial stays false and the header can
            // still be shown.
            mHideTutorial = SharedPrefUtils.getSharedPreferences().getBoolean(HIDE_HEADER, false);
        } catch (ContextService.ServiceMissingException e) {
            Log.e(e);
        }
        CategoryListFeedAdapter adapter = new CategoryListFeedAdapter(getContext(), new ArrayList<Feed>());
        adapter.setOnItemClickListener(new CategoryListAdapter.OnCategoryItemClickListener<Feed>() {
            @Override
            public void onClick(View view, Feed feed) {
                int category = feed.getCategory();
                // For categories 1 and 2, opening a feed also marks it read on the server before
                // the selection is reported.
                if (category == 2 || category == 1) {
                    CategoryInteractor.readItems(feed, 1);
                }
                onItemSelected(feed.getId(), category);
            }
        });
        initList(adapter);
        mOpenMenuOnCreate = false;
        String[] openWithItems = BundleUtils.getJumpItemsFromBundle(getArguments());
        // Jump items preselect only on a fresh creation and only when more than one id is given.
        if (savedInstanceState == null && openWithItems != null && openWithItems.length > 1) {
            mInitialSelectedItems = openWithItems;
            mOpenMenuOnCreate = true;
        }
        // A fresh creation schedules one server refresh after the first local query. A restore
        // instead brings back the selection saved by onSaveInstanceState and reopens the menu if
        // that selection is non-empty.
        if (savedInstanceState == null) {
            mRefreshTopTenAfterQuery = true;
        } else {
            mInitialSelectedItems = BundleUtils.getStringArrayFromBundle(savedInstanceState);
            if (mInitialSelectedItems != null && mInitialSelectedItems.length > 0) {
                mOpenMenuOnCreate = true;
            }
        }
        return toReturn;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mAdapter != null) {
            // onCreateView restores these ids through getStringArrayFromBundle.
            BundleUtils.addStringArrayToBundle(outState, mAdapter.getSelectedIds());
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume reloads the list from the local store; the result arrives as
        // QueryForFeedsByCategoryEvent.
        CategoryQueryInteractor.queryFeeds(mCategory);
    }

    public void onEventMainThread(CategoryQueryInteractor.QueryForFeedsByCategoryEvent event) {
        // Events carry a category, and ones for other categories are ignored.
        if (event.getCategory() == mCategory) {
            setListContentFeeds(event.getFeeds());
            displayLoadingNextSet(false);
            if (mRefreshTopTenAfterQuery) {
                setRefreshing(true);
                getFeedsFromServer(0);
                // Clearing the flag after one fetch keeps the re-query that follows a fetch from
                // starting another fetch.
                mRefreshTopTenAfterQuery = false;
            } else {
                setRefreshing(false);
            }
        }
    }

    public void onEventMainThread(CategoryInteractor.FetchFeedsSuccessEvent event) {
        if (event.getCategory() == mCategory) {
            // A page of fewer than 10 feeds is taken as the end. For example, offset 20 returning
            // 7 feeds stops endless scrolling. The list is then refreshed by a new local query.
            if (event.getFeeds().size() < 10) {
                dontTryToLoadMoreResults();
            }
            CategoryQueryInteractor.queryFeeds(mCategory);
        }
    }

    public void onEventMainThread(CategoryInteractor.FetchFeedsErrorEvent event) {
        if (event.getCategory() == mCategory) {
            setRefreshing(false);
            // Clearing mLoadingMoreItems here lets a later scroll ask for the page again.
            displayLoadingNextSet(false);
        }
    }

    /**
     * These three handlers use onEvent rather than onEventMainThread and do not check the
     * category; each one only starts a new local query, whose result comes back on the main
     * thread.
     */
    public void onEvent(CategoryInteractor.StarItemsSuccessEvent event) {
        CategoryQueryInteractor.queryFeeds(mCategory);
    }

    public void onEvent(CategoryInteractor.ArchiveItemsSuccessEvent event) {
        CategoryQueryInteractor.queryFeeds(mCategory);
    }

    public void onEvent(CategoryInteractor.ReadItemsSuccessEvent event) {
        CategoryQueryInteractor.queryFeeds(mCategory);
    }

    @Override
    public boolean onBackPressed() {
        // A visible star item is taken to mean selection mode, so back leaves it and consumes the
        // press.
        if (starMenuItem.isVisible()) {
            hideMenuOptions(false);
            unselectAllFeedItems();
            return true;
        } else {
            return super.onBackPressed();
        }
    }

    @Override
    protected void onRefresh() {
        setRefreshing(true);
        getFeedsFromServer(0);
    }

    @Override
    protected void initList(CategoryListFeedAdapter adapter) {
        super.initList(adapter);
        mAdapter.setSelectionListener(selectionListener);
    }

    protected void displayLoadingNextSet(boolean display) {
        // The footer and the loading flag always change together.
        mAdapter.setShowFooter(display);
        mLoadingMoreItems = display;
    }

    public void dontTryToLoadMoreResults() {
        displayLoadingNextSet(false);
        // Once the listener is removed, onLoadNextSet is no longer called for this RecyclerView.
        mRecyclerView.removeOnScrollListener(mScrollListener);
    }

    public void unselectAllFeedItems() {
        if (mAdapter != null) {
            mAdapter.clearSelectedItems();
            mAdapter.notifyDataSetChangedSafe();
        }
    }

    @MainThread
    protected void getFeedsFromServer(int offset) {
        CategoryInteractor.fetchFeeds(mCategory, offset);
    }

    @MainThread
    public void setListContentFeeds(List<Feed> feeds) {
        // The first load after creation preselects the stored ids and scrolls to the first one (-1
        // means none matched); later loads use plain setContent.
        if (mInitialSelectedItems != null) {
            mAdapter.setContent(feeds, mInitialSelectedItems);
            int firstSelectedPosition = mAdapter.getFirstSelectedPosition();
            if (firstSelectedPosition != -1) {
                mRecyclerView.smoothScrollToPosition(firstSelectedPosition);
            }
            mInitialSelectedItems = null;
        } else {
            mAdapter.setContent(feeds);
        }
        // Leaves selection mode when nothing is selected after the content changes.
        if (!mAdapter.thereAreItemsSelected()) {
            hideMenuOptions(false);
        }
        // The header shows only for a non-empty list whose tutorial has not been dismissed.
        if (mAdapter.getItemCount() > 0 && !mHideTutorial) {
            mHeader.setVisibility(View.VISIBLE);
        } else {
            mHeader.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.category_menu_actions, menu);
        // selectionListener and onBackPressed use these items, so they must not run before this
        // method has assigned them.
        removeMenuItem = menu.findItem(R.id.action_remove);
        readMenuItem = menu.findItem(R.id.action_read);
        starMenuItem = menu.findItem(R.id.action_star);
        super.onCreateOptionsMenu(menu, inflater);
        if (mOpenMenuOnCreate) {
            showMenuOptions();
            mOpenMenuOnCreate = false;
        } else {
            // This has no effect unless options were already showing.
            hideMenuOptions(true);

        }
    }

    public void showMenuOptions() {
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.appPrimaryColourDark)));
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_white_arrow_back_24dp);
        getSupportActionBar().setTitle("");
        mShowingOptions = true;
        // Category 8 never shows star or remove. Read is hidden for 3, 5, 7 and 8. For example,
        // category 3 shows star and remove but not read.
        if (mCategory != 8) {
            starMenuItem.setVisible(true);
            removeMenuItem.setVisible(true);
        }
        if (mCategory != 3 && mCategory != 5 && mCategory != 7 && mCategory != 8) {
            readMenuItem.setVisible(true);
        } else {
            readMenuItem.setVisible(false);
        }
    }

    public void hideMenuOptions(boolean makeNoItemChecked) {
        if (mShowingOptions) {
            mShowingOptions = false;
            // Clears the selection, then restores the normal bar colour, the menu icon and the
            // category title.
            unselectAllFeedItems();
            getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.color.appPrimaryColour));
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_white_menu_24dp);
            getSupportActionBar().setTitle(CategoryUtils.getCategoryName(mCategory));
            starMenuItem.setVisible(false);
            removeMenuItem.setVisible(false);
            readMenuItem.setVisible(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The star and read direction comes from the flags set at the last selection change. Each
        // action then leaves selection mode, and the list updates when the success event triggers
        // a new query.
        List<Feed> selectedItems = mAdapter.getSelectedItems();
        if (item.getItemId() == R.id.action_star) {
            if (starThoseSelected) {
                CategoryInteractor.starItems(selectedItems, 1);
            } else {
                CategoryInteractor.starItems(selectedItems, 0);
            }
            hideMenuOptions(false);
        } else if (item.getItemId() == R.id.action_remove) {
            CategoryInteractor.archiveItems(selectedItems);
            hideMenuOptions(true);
        } else if (item.getItemId() == R.id.action_read) {
            if (readThoseSelected) {
                CategoryInteractor.readItems(selectedItems, 1);
            } else {
                CategoryInteractor.readItems(selectedItems, 0);
            }
            hideMenuOptions(false);
        } else if (item.getItemId() == android.R.id.home && mShowingOptions) {
            hideMenuOptions(false);
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Requests the next page at an offset equal to the adapter's item count; with 20 feeds loaded,
     * the request uses offset 20.
     */
    private class FeedRecyclerEndlessScrollListener extends RecyclerEndlessScrollListener {
        public FeedRecyclerEndlessScrollListener(Handler handler) {
            super(handler);
        }

        @Override
        public void onLoadNextSet() {
            if (!mLoadingMoreItems) {
                // The fetch and the footer change run later through mHandler, not inside the
                // scroll callback.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        getFeedsFromServer(mAdapter.getItemCount());
                        displayLoadingNextSet(true);
                    }
                });
            }
        }
    }
}
