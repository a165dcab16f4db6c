/*
 * Serves as the base for the product result pages, owning a RecyclerView inside a swipe-to-refresh
 * layout, a no-results panel, and an insertion-ordered map from category title to product list.
 * Subclasses supply the adapter, its colour and the local query that refills the map; display then
 * hands a copy of the map to the adapter. Event-bus events drive the page while it is started:
 * fetch and query state changes update the spinner, while finished fetches and basket changes
 * trigger a reload from the cache. Filter changes are followed only while resumed, and resuming
 * also re-syncs the spinner, data and filter indicator.
 */
package uk.co.garnolia.garnolia.ui.payments.results;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import java.util.LinkedHashMap;
import java.util.List;

import uk.co.garnolia.garnolia.R;
import uk.co.garnolia.garnolia.data.orm.models.payments.Product;
import uk.co.garnolia.garnolia.interactors.local.BasketQueryInteractor;
import uk.co.garnolia.garnolia.interactors.local.ProductQueryInteractor;
import uk.co.garnolia.garnolia.interactors.server.BasketInteractor;
import uk.co.garnolia.garnolia.interactors.server.ProductsInteractor;
import uk.co.garnolia.garnolia.ui.common.LoggingFragment;
import uk.co.garnolia.garnolia.ui.payments.addToBasket.AddToBasketActivity;
import uk.co.garnolia.garnolia.ui.payments.balances.BalanceActivity;
import uk.co.garnolia.garnolia.ui.payments.common.adapter.ProductResultsAdapter.ProductResultsAdapter;
import uk.co.garnolia.garnolia.ui.payments.common.utils.ActiveFilters;
import uk.co.garnolia.garnolia.ui.payments.common.utils.PaymentCategories;
import uk.co.garnolia.garnolia.utils.BundleUtils;

public abstract class PaymentResultsAncestorFragment extends LoggingFragment {

    public static final int TYPE_PAYMENTS = 0;
    public static final int TYPE_SHOP = 1;
    public static final int TYPE_BASKET = 2;

    /**
     * Request code for the screens opened from onAddPressed; a RESULT_OK return reloads from the
     * cache in onActivityResult.
     */
    public static final int RESULT_ADD_TO_BASKET = 0;

    /**
     * Starts true and is not changed here, so inserts at index 0 always scroll the list to the
     * top.
     */
    private boolean mIsAtTop = true;
    protected FilterChangeListener mFilterListener = new FilterChangeListener();
    /**
     * LinkedHashMap keeps categories in the order subclasses put them, which is the order the
     * adapter receives.
     */
    public LinkedHashMap<String, List<Product>> mCategories = new LinkedHashMap<>();
    private ProductResultsAdapter mAdapter;

    RecyclerView mRecyclerView;
    SwipeRefreshLayout mSwipeLayout;
    TextView mNoResultsTitle;
    TextView mNoResultsText;

    /**
     * Holds the last basket fetch error until the adapter reads it through getError and clears it
     * with clearError.
     */
    private String mError;

    private View mNoResultsContainer;

    /**
     * Subclasses may return another layout, but it must still contain every id looked up in
     * onCreateView.
     */
    protected int getLayoutResId() {
        return R.layout.fragment_payments_results;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {


        View toReturn = inflater.inflate(getLayoutResId(), container, false);

        mRecyclerView = (RecyclerView) toReturn.findViewById(R.id.recyclerView);
        mSwipeLayout = (SwipeRefreshLayout) toReturn.findViewById(R.id.swipeToRefresh);
        mNoResultsContainer = toReturn.findViewById(R.id.noResultsContainer);
        mNoResultsTitle = (TextView) toReturn.findViewById(R.id.noResultsTitle);
        mNoResultsText = (TextView) toReturn.findViewById(R.id.noResultsText);
        mSwipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh goes to the server; the resulting events later trigger a cache
                // reload that updates the list.
                refreshFromServer();
            }
        });
        mSwipeLayout.setColorSchemeResources(R.color.positiveColour, R.color.neutralColour, R.color.negativeColour);

        mRecyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        mRecyclerView.setLayoutManager(layoutManager);

        // The first getAdapter call builds the adapter, so the subclass colour and the current
        // categories are applied here.
        mRecyclerView.setAdapter(getAdapter());

        return toReturn;
    }

    /**
     * Reads static state shared across the interactors, so it reflects fetches started from any
     * screen, not only this one.
     */
    protected boolean isFetching() {
        return ProductsInteractor.sProductFetchStateProcess.isFetchInProgress()
                || BasketInteractor.sBasketFetchStateProcess.isFetchInProgress();
    }

    protected boolean isQuerying() {
        return BasketQueryInteractor.sBasketQueryStateProcess.isFetchInProgress()
                || ProductQueryInteractor.sProductQueryStateProcess.isFetchInProgress();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Events fired while stopped are missed; onResume re-reads spinner state and data to catch
        // up.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    public void onEvent(ProductsInteractor.FetchProductStateChangeEvent event) {
        refreshSpinner();
        // The spinner follows every state change, but data is reloaded only once the fetch has
        // finished.
        if (!event.isInProgress()) {
            refreshFromCache();
        }
    }

    /**
     * Reloads the cache without waiting for the product fetch to finish.
     */
    public void onEvent(ProductsInteractor.FetchProductNewTenItems event) {
        refreshFromCache();
    }

    public void onEvent(ProductQueryInteractor.ProductQueryStateChangeEvent event) {
        refreshSpinner();
    }

    public void onEvent(BasketQueryInteractor.BasketQueryStateChangeEvent event) {
        refreshSpinner();
    }

    public void onEvent(BasketInteractor.FetchBasketSuccessEvent event) {
        refreshFromCache();
    }

    public void onEvent(BasketInteractor.FetchBasketErrorEvent event) {
        // The error is only stored; the adapter reads it later through getError.
        onError(event.getError());
    }

    public void onEvent(BasketInteractor.SingleBasketItemChangedEvent event) {
        refreshFromCache();
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshSpinner();
        refreshFromCache();
        refreshFilterIndicator();
        // Paired with the unregister in onPause, so filter changes are followed only while
        // resumed.
        ActiveFilters.registerBlockingFilterListenerForUpdates(mFilterListener);
    }

    @Override
    public void onPause() {
        super.onPause();
        ActiveFilters.unregisterBlockingFilterListenerForUpdates(mFilterListener);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if(requestCode == RESULT_ADD_TO_BASKET && resultCode == Activity.RESULT_OK) {
            refreshFromCache();
        }
    }

    /**
     * The default server refresh fetches products; the basket page overrides this to fetch the
     * basket.
     */
    protected void refreshFromServer() {
        ProductsInteractor.fetchPaymentProductsFromServer();
    }

    protected abstract void refreshFromCache();

    protected void refreshFilterIndicator() {
        if (ActiveFilters.isBeingFiltered()) {
            mRecyclerView.setBackgroundResource(R.drawable.ic_background_hash_repeating);
        } else {
            mRecyclerView.setBackgroundResource(android.R.color.transparent);
        }
    }

    protected void refreshSpinner() {
        // isFetching and isQuerying are evaluated when the posted runnable runs, so the spinner
        // reflects all four interactor states at that moment.
        mHandler.post(new Runnable(){
            @Override
            public void run() {
                mSwipeLayout.setRefreshing(isFetching() || isQuerying());
            }
        });
    }

    protected void refreshNoResults() {
        // The panel is shown only when the adapter reports exactly zero items.
        if (getAdapter().getItemCount() == 0) {
            mNoResultsContainer.setVisibility(View.VISIBLE);
        } else {
            mNoResultsContainer.setVisibility(View.GONE);
        }
    }

    protected void display() {
        // A copy is posted so that later clear or put calls on mCategories cannot change what the
        // adapter receives.
        final LinkedHashMap<String, List<Product>> categories = new LinkedHashMap<>(mCategories);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mAdapter.setCategories(categories);
            }
        });
    }

    protected void onError(String error) {
        this.mError = error;
    }

    /**
     * Created lazily from the subclass; on first creation the adapter gets the live mCategories
     * map itself, whereas display passes copies.
     */
    protected ProductResultsAdapter getAdapter() {
        if (mAdapter == null) {
            mAdapter = getAdapterInstance();
            mAdapter.setColour(getColour());
            mAdapter.setCategories(mCategories);
        }
        return mAdapter;
    }

    protected abstract ProductResultsAdapter getAdapterInstance();

    protected abstract int getColour();

    /**
     * A filter change redraws the background indicator and then requeries with the new filters.
     */
    protected class FilterChangeListener implements ActiveFilters.FilterChangeListenable {

        @Override
        public void onFiltersChanged() {
            refreshFilterIndicator();
            refreshFromCache();
        }
    }

    public class ResultsAdapterListener implements ProductResultsAdapter.ProductResultAdapterListenable {
        @Override
        public String getError() {
            return mError;
        }

        @Override
        public void clearError() {
            mError = null;
        }

        @Override
        public void onRetry() {
            refreshFromServer();
        }

        @Override
        public boolean isQuerying() {
            return false;
        }

        @Override
        public void onSort(String title) {
            refreshFromCache();
        }

        @Override
        public void onBackingListChanged() {
            refreshNoResults();
        }

        @Override
        public void onItemInsertedAtIndex(int index) {
            // Auto-scrolls only for an insert at the very first position, keeping a new top item
            // in view.
            if (mIsAtTop && index == 0) {
                mRecyclerView.smoothScrollToPosition(0);
            }
        }

        @Override
        public void onAddPressed(int[] xy, int width, int height, final Product product) {
            Bundle bundle = new Bundle();
            Intent newIntent;
            // Products in category 19 open the balance screen instead of the basket
            if(product.getCategoryId() == PaymentCategories.BALANCE) {
                newIntent = new Intent(getContext(), BalanceActivity.class);
            } else {
                newIntent = new Intent(getContext(), AddToBasketActivity.class);
            }
            BundleUtils.addXYCoordsToBundle(bundle, xy);
            BundleUtils.addProductToBundle(bundle, product);
            newIntent.putExtras(bundle);
            // Both destinations share one request code, so a successful return from either reloads
            // the cache.
            startActivityForResult(newIntent, RESULT_ADD_TO_BASKET);
            ((FragmentActivity) getContext()).overridePendingTransition(0, 0);
        }
    }
}
