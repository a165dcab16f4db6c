/*
 * Shows the user's orders in an expandable list, with pull-to-refresh and a filter drawer. A
 * refresh asks the server for orders, and the success event triggers a local database query using
 * the current paid, unpaid and expired flags. The query's result event feeds the adapter and
 * toggles the empty view. Filter changes from the drawer fragment update the flags, collapse all
 * groups and query again. EventBus delivery is tied to onStart and onStop, so events posted while
 * the screen is stopped are not received here.
 */
package uk.co.garnolia.garnolia.ui.payments.history;

import android.os.Build;
import android.os.Bundle;
import android.support.annotation.MainThread;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;

import de.greenrobot.event.EventBus;

import java.util.List;

import uk.co.garnolia.garnolia.R;
import uk.co.garnolia.garnolia.data.orm.models.payments.Order;
import uk.co.garnolia.garnolia.interactors.local.OrderQueryInteractor;
import uk.co.garnolia.garnolia.interactors.server.OrderInteractor;
import uk.co.garnolia.garnolia.ui.common.activity.CommonActivityParent;
import uk.co.garnolia.garnolia.utils.ActivityUtils;

public class OrderHistoryActivity extends CommonActivityParent implements PaymentsOrderFilterFragment.OrderFilterListenable {

    Toolbar mToolbar;
    ExpandableListView mListView;
    SwipeRefreshLayout mSwipeLayout;
    View mNoResults;
    AppBarLayout mAppBarLayout;

    private DrawerLayout mDrawerLayout;

    /**
     * All three flags start true, so the first query includes every status.
     */
    private boolean mIncludePaid = true;
    private boolean mIncludeUnpaid = true;
    private boolean mIncludeExpired = true;

    HistoryExpandableAdapter mAdapter;
    PaymentsOrderFilterFragment mFilterFragment;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_payments_history);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mListView = (ExpandableListView) findViewById(R.id.listView);
        mSwipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipeToRefresh);
        mNoResults = findViewById(R.id.noResults);
        mAppBarLayout = (AppBarLayout) findViewById(R.id.appBarLayout);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);

        mAdapter = new HistoryExpandableAdapter(this, mListView);
        mListView.setAdapter(mAdapter);

        // Transparent list dividers leave separation to the row layouts' own shadow views.
        mListView.setChildDivider(getResources().getDrawable(android.R.color.transparent));
        mListView.setDivider(getResources().getDrawable(android.R.color.transparent));

        // From API 21 nested scrolling lets the list drive the app bar. Older versions instead
        // give the refresh layout a bottom margin equal to the action bar height.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mListView.setNestedScrollingEnabled(true);
        } else {
            // have to account for the action bar
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mSwipeLayout.getLayoutParams();
            params.bottomMargin = ActivityUtils.getActionBarHeight(this);
            mSwipeLayout.setLayoutParams(params);
        }

        mSwipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshFromServer();
            }
        });

        mSwipeLayout.setColorSchemeResources(R.color.positiveColour, R.color.neutralColour, R.color.negativeColour);

        mToolbar.setNavigationIcon(R.drawable.ic_white_filter_24dp);
        setSupportActionBar(mToolbar);

        // The server fetch and the fragment insert happen only on first creation. After recreation
        // the fragment manager restores the fragment, so it is looked up by container id instead.
        if (savedInstanceState == null) {
            refreshFromServer();

            // insert filter fragment
            final FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            mFilterFragment = new PaymentsOrderFilterFragment();
            fragmentTransaction.add(R.id.filterContainer, mFilterFragment);
            fragmentTransaction.commit();

        } else {
            mFilterFragment = (PaymentsOrderFilterFragment) getSupportFragmentManager().findFragmentById(R.id.filterContainer);
        } // if

        // Set in both branches because this activity instance is new even when the fragment was
        // restored.
        mFilterFragment.setOrderFilterListener(this);
    }

    @Override
    public void onOrderFiltersChanged(final boolean paid, final boolean unpaid, final boolean expired) {
        mIncludePaid = paid;
        mIncludeUnpaid = unpaid;
        mIncludeExpired = expired;

        // close everything
        for (int i = 0; i < mAdapter.getGroupCount(); i++) {
            mListView.collapseGroup(i);
        }

        // get the data
        refreshFromDatabase();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Requeried on each resume so the list reflects the local database when the screen
        // returns.
        refreshFromDatabase();

        // Added here and removed in onPause, so the listener is active only while the screen is
        // resumed.
        mAppBarLayout.addOnOffsetChangedListener(listener);
    }

    @Override
    protected void onPause() {
        super.onPause();

        mAppBarLayout.removeOnOffsetChangedListener(listener);
    }

    AppBarLayout.OnOffsetChangedListener listener = new AppBarLayout.OnOffsetChangedListener() {

        @Override
        public void onOffsetChanged(final AppBarLayout appBarLayout, final int verticalOffset) {
            // Pull-to-refresh works only at offset 0, when the app bar is fully expanded.
            mSwipeLayout.setEnabled(verticalOffset == 0);
        }
    };

    @Override
    public void onBackPressed() {
        if (mDrawerLayout != null && isDrawerOpen()) {
            closeDrawer();

        } else {
            super.onBackPressed();

        } // else
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;

        final int id = item.getItemId();
        // The home button shows the filter icon set in onCreate, and pressing it toggles the
        // drawer.
        if (id == android.R.id.home) {
            if (isDrawerOpen()) {
                closeDrawer();

            } else {
                openDrawer();

            }

            handled = true;

        } else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    private void closeDrawer() {
        mDrawerLayout.closeDrawer(Gravity.START);
    }

    private void openDrawer() {
        mDrawerLayout.openDrawer(Gravity.START);
    }

    private boolean isDrawerOpen() {
        return mDrawerLayout.isDrawerOpen(Gravity.START);
    }


    private void refreshFromServer() {
        // Posted to the view's queue so the spinner is set after the view is attached, rather than
        // during onCreate.
        mSwipeLayout.post(new Runnable() {
            @Override
            public void run() {
                mSwipeLayout.setRefreshing(true);
            }
        });
        // The result arrives later as a success or error event handled below.
        OrderInteractor.fetchPaymentOrders();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registration spans onStart to onStop, matching the subscriber methods below.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * The list is reloaded from the local query rather than from this event.
     */
    public void onEventMainThread(OrderInteractor.FetchPaymentOrdersSuccessEvent event) {
        mSwipeLayout.setRefreshing(false);
        refreshFromDatabase();
    }

    /**
     * On error only the spinner stops, and the current list stays as it was.
     */
    public void onEventMainThread(OrderInteractor.FetchPaymentOrdersErrorEvent event) {
        mSwipeLayout.setRefreshing(false);
    }

    public void onEventMainThread(OrderQueryInteractor.QueryForAllByStatusEvent event) {
        onFoundOrders(event.getOrders());
    }

    private void refreshFromDatabase() {
        // Asynchronous; the orders come back through QueryForAllByStatusEvent.
        OrderQueryInteractor.queryForAll(mIncludePaid, mIncludeUnpaid, mIncludeExpired);
    }

    @MainThread
    private void onFoundOrders(final List<Order> orders) {
        mAdapter.setHistory(orders);

        mSwipeLayout.setRefreshing(false);

        if (orders.size() == 0) {
            mNoResults.setVisibility(View.VISIBLE);

        } else {
            mNoResults.setVisibility(View.GONE);

        }
    }
}
