/*
 * Hosts three tabs (to pay, shop, basket) in a ViewPager, with a start-side drawer that holds the
 * filter fragment. While started, the activity listens on EventBus: onStart empties the local
 * basket table and starts a local product query plus server fetches for the basket and the
 * filters. The resulting events update the basket badge, feed the filter fragment, and can open a
 * part-paid dialog. On a fresh launch, the intent may carry jump item ids; the first one is
 * fetched behind a progress screen and then opens the balance screen or the add-to-basket screen.
 * The filter badge follows ActiveFilters through a listener that is registered between onResume
 * and onPause, and finish clears the active filters.
 */
package uk.co.garnolia.garnolia.ui.payments.results;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import java.sql.SQLException;
import java.util.List;

import uk.co.garnolia.garnolia.R;
import uk.co.garnolia.garnolia.data.orm.models.payments.BasketItem;
import uk.co.garnolia.garnolia.data.orm.models.payments.Product;
import uk.co.garnolia.garnolia.data.orm.models.payments.ProductFilter;
import uk.co.garnolia.garnolia.interactors.common.DatabaseQueryRunnable;
import uk.co.garnolia.garnolia.interactors.local.BasketQueryInteractor;
import uk.co.garnolia.garnolia.interactors.local.ProductQueryInteractor;
import uk.co.garnolia.garnolia.interactors.server.BasketInteractor;
import uk.co.garnolia.garnolia.interactors.server.FilterInteractor;
import uk.co.garnolia.garnolia.interactors.server.ProductsInteractor;
import uk.co.garnolia.garnolia.service.ContextService;
import uk.co.garnolia.garnolia.ui.common.activity.CommonActivityParent;
import uk.co.garnolia.garnolia.ui.common.activity.ProgressActivity;
import uk.co.garnolia.garnolia.ui.common.activity.SinglePaneDialogActivity;
import uk.co.garnolia.garnolia.ui.payments.addToBasket.AddToBasketActivity;
import uk.co.garnolia.garnolia.ui.payments.balances.BalanceActivity;
import uk.co.garnolia.garnolia.ui.payments.common.utils.ActiveFilters;
import uk.co.garnolia.garnolia.ui.payments.common.utils.PaymentCategories;
import uk.co.garnolia.garnolia.utils.ActivityUtils;
import uk.co.garnolia.garnolia.utils.BundleUtils;
import uk.co.garnolia.garnolia.view.PaymentsSlidingTabLayout;

public class PaymentsActivity extends CommonActivityParent {

    /**
     * Static, so it is shared by all instances; it is reset only on a fresh launch (no saved
     * state), so the part-paid dialog opens at most once per launch and does not open again after
     * a rotation.
     */
    public static boolean sHasAlreadyPaidBeenShown = false;

    View mActionBarContainer;
    Toolbar mToolBar;
    View mBackground;
    DrawerLayout mDrawerLayout;
    View mDrawer;

    ViewPager mViewPager;
    PaymentsSlidingTabLayout mTabStrip;
    PaymentFragmentPagerAdapter mTabAdapter;
    TextView mBasketBadge;
    TextView mFilterBadge;
    View mBannerColour;

    /**
     * Placeholder instance; onCreate replaces it with either a newly added fragment or the one the
     * fragment manager restored, so calls reach the fragment that is actually attached.
     */
    PaymentsFilterFragment mFilterFragment = new PaymentsFilterFragment();

    protected FilterListener mFilterListener = new FilterListener();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payments);

        mActionBarContainer = findViewById(R.id.actionBarContainer);
        mToolBar = (Toolbar) findViewById(R.id.toolbar);

        mBackground = findViewById(R.id.background);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);

        mViewPager = (ViewPager) findViewById(R.id.viewPager);
        mTabStrip = (PaymentsSlidingTabLayout) findViewById(R.id.slidingTabLayout);

        mDrawer = findViewById(R.id.drawer);
        mBannerColour = findViewById(R.id.bannerColour);

        mFilterBadge = (TextView) findViewById(R.id.filterBadge);
        mBasketBadge = (TextView) findViewById(R.id.basketBadge);

        mDrawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {

            }

            @Override
            public void onDrawerOpened(View drawerView) {

            }

            @Override
            public void onDrawerClosed(View drawerView) {
                // findFragmentById can return null after recreation, hence the check before
                // forwarding the close.
                if (mFilterFragment != null) {
                    mFilterFragment.onDrawerClosed();
                }
            }

            @Override
            public void onDrawerStateChanged(int newState) {

            }
        });

        // Tab titles in pager order: to pay, shop, basket.
        mTabAdapter = new PaymentFragmentPagerAdapter(mViewPager, this, new String[]{getResources().getString(R.string.toPay), getResources().getString(R.string.shop), getResources().getString(R.string.basket)});

        mViewPager.setAdapter(mTabAdapter);

        // Tabs share the width evenly on normal screens; on large screens they keep their natural
        // widths.
        mTabStrip.setDistributeEvenly(!ActivityUtils.isLargeScreen(this));
        mTabStrip.setSelectedIndicatorColors(getResources().getColor(R.color.white));
        mTabStrip.setViewPager(mViewPager);

        mBannerColour.setBackgroundColor(getResources().getColor(R.color.white));

        // The empty title leaves room for the filter icon, which acts as the navigation button;
        // its clicks arrive as android.R.id.home in onOptionsItemSelected and toggle the drawer.
        mToolBar.setTitle("");
        mToolBar.setNavigationIcon(R.drawable.ic_white_filter_24dp);
        setSupportActionBar(mToolBar);

        // The fragment is added only on a fresh start, because after recreation the fragment
        // manager restores it and adding it again would place a second copy in the container.
        if (savedInstanceState == null) {
            FragmentManager manager = this.getSupportFragmentManager();
            FragmentTransaction transaction = manager.beginTransaction();

            mFilterFragment = new PaymentsFilterFragment();

            transaction.add(R.id.filterContainer, mFilterFragment);
            transaction.commit();
        } else {
            FragmentManager manager = this.getSupportFragmentManager();
            mFilterFragment = (PaymentsFilterFragment) manager.findFragmentById(R.id.filterContainer);
        }

        if (savedInstanceState == null) {
            sHasAlreadyPaidBeenShown = false;
            // Only the first jump id is used, and only when the array is non-null and non-empty.
            final String[] jumpItems = BundleUtils.getJumpItemsFromBundle(getIntent().getExtras());
            if (jumpItems != null && jumpItems.length > 0) {
                ProgressActivity.startProgressActivity(this, getResources().getString(R.string.findingProduct), new ProgressActivity.ProgressActivityListener() {
                    @Override
                    public void onProgressVisible(final ProgressActivity activity) {
                        final String mJumpProductId = jumpItems[0];

                        // One-off listener, registered before the fetch starts so the reply cannot
                        // be missed. Both handlers compare the product id so that replies for
                        // other products are ignored, and each handler unregisters the listener
                        // once it has acted.
                        final Object eventListener = new Object() {
                            
                            public void onEvent(ProductsInteractor.FetchProductFromServerSuccessEvent event) {
                                if (event.getProduct().getId().equals(mJumpProductId)) {
                                    // Closes the progress screen before opening the product screen
                                    // in its place.
                                    activity.finish();

                                    Bundle bundle = new Bundle();

                                    Intent newIntent;
                                    // balance products open the balance screen instead of the basket
                                    if (event.getProduct().getCategory().equals(PaymentCategories.getName(PaymentCategories.BALANCE))) {
                                        newIntent = new Intent(PaymentsActivity.this, BalanceActivity.class);

                                    } else {
                                        newIntent = new Intent(PaymentsActivity.this, AddToBasketActivity.class);
                                    }

                                    // Coordinates 0,0 combined with overridePendingTransition(0,
                                    // 0) open the screen with no animation.
                                    BundleUtils.addXYCoordsToBundle(bundle, 0, 0);
                                    BundleUtils.addProductToBundle(bundle, event.getProduct());
                                    newIntent.putExtras(bundle);

                                    // Started for a result with request code 0.
                                    startActivityForResult(newIntent, 0);
                                    overridePendingTransition(0, 0);

                                    EventBus.getDefault().unregister(this);
                                }
                            }

                            
                            public void onEvent(ProductsInteractor.FetchProductFromServerErrorEvent event) {
                                if (event.getProductId().equals(mJumpProductId)) {

                                    activity.finish();
                                    EventBus.getDefault().unregister(this);
                                }
                            }

                        };

                        EventBus.getDefault().register(eventListener);

                        ProductsInteractor.fetchProductFromServer(jumpItems[0]);
                    }
                });
            }
        }

        refreshFilterList();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered from onStart to onStop, so the onEvent handlers only receive events while the
        // activity is visible.
        EventBus.getDefault().register(this);

        new DatabaseQueryRunnable(null) {
            @Override
            public void safeRun() throws SQLException, ContextService.ServiceMissingException {
                // The local basket table is emptied before the basket is fetched, so the badge is
                // built only from fresh results; the three calls below report back through the
                // events handled further down.
                BasketItem.clearTable();

                ProductQueryInteractor.queryForAll();
                BasketInteractor.fetchBasket();
                FilterInteractor.fetchFilters();
            }
        };
    }

    @Override
    protected void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();

        ActiveFilters.registerBlockingFilterListenerForUpdates(mFilterListener);
        BasketQueryInteractor.queryForBasketItems();
    }

    @Override
    protected void onPause() {
        super.onPause();
        ActiveFilters.unregisterBlockingFilterListenerForUpdates(mFilterListener);
    }

    
    /**
     * Opens the part-paid dialog for the first product found that has a positive amount paid and
     * is not in the balance category, for example totals 0, 12.5, 3 open it once and stop at the
     * 12.5 product. The server fetch of payment products runs whether or not the dialog opens.
     */
    public void onEvent(final ProductQueryInteractor.QueryForAllEvent event) {
        for (Product product : event.getProducts()) {
            // show the part-paid dialog once, ignoring balance products
            if (product.getTotalPaid() > 0 && !sHasAlreadyPaidBeenShown && product.getCategoryId() != PaymentCategories.BALANCE) {
                sHasAlreadyPaidBeenShown = true;

                Intent newIntent = new Intent(PaymentsActivity.this, SinglePaneDialogActivity.class);
                // The dialog activity is told which fragment to show through the intent action,
                // which is set to that fragment's class name.
                newIntent.setAction(PaymentResultsProductPartPaidFragment.class.getCanonicalName());

                startActivity(newIntent);
                break;
            }
        }

        ProductsInteractor.fetchPaymentProductsFromServer();
    }

    
    public void onEvent(BasketInteractor.SetProductQuantityInBasketSuccessEvent event) {
        // A quantity change on the server triggers a fresh local basket query, whose result
        // updates the badge through the handler below.
        BasketQueryInteractor.queryForBasketItems();
    }

    
    public void onEvent(BasketQueryInteractor.QueryForBasketItemsSuccessEvent event) {
        // Local and server basket results both go through the same badge update.
        onAllBasketItemsResponse(event.getBasketItems());
    }

    
    public void onEvent(BasketInteractor.FetchBasketSuccessEvent event) {
        onAllBasketItemsResponse(event.getBasketItems());
    }

    
    public void onEvent(FilterInteractor.FetchFilterSuccessEvent event) {
        // setFilters posts its work to the fragment's handler, so calling it from the posting
        // thread is allowed.
        mFilterFragment.setFilters(event.getFilters());
    }

    /**
     * Passes the items to ContextService as they are, even when null, then sums the quantities:
     * items with quantities 2 and 3 give a badge of 5, and a null or empty list gives 0, which
     * hides the badge.
     */
    private void onAllBasketItemsResponse(List<BasketItem> items) {
        ContextService.resetProductsInCart(items);

        int basketCount = 0;

        if (items != null) {
            for (BasketItem item : items) {
                basketCount += item.getQuantityInCart();
            }
        }

        setBasketCount(basketCount);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        if (item.getItemId() == android.R.id.home) {
            toggleDrawer();
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    private void toggleDrawer() {
        if (isDrawerOpen()) {
            closeDrawer();
        } else {
            openDrawer();
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first and leaves the activity only when the drawer is already
        // closed.
        if (mDrawerLayout != null && isDrawerOpen()) {
            closeDrawer();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Active filters are cleared when the activity finishes, so they do not carry over into
        // the next launch.
        ActiveFilters.clear();
    }

    /**
     * The badge counts filter values, not filters: two filters holding 2 and 1 values show "3",
     * and a total of 0 hides the badge.
     */
    private void refreshFilterList() {
        int count = 0;

        List<ProductFilter> list = ActiveFilters.getFilterList();

        for (ProductFilter filter : list) {
            count += filter.getFilterValue().length;
        }

        if (count > 0) {
            mFilterBadge.setVisibility(View.VISIBLE);
            mFilterBadge.setText(String.valueOf(count));
        } else {
            mFilterBadge.setVisibility(View.GONE);
        }
    }

    private void setBasketCount(final int basketCount) {
        // Posted to mHandler because plain onEvent handlers run on the thread that posted the
        // event, while view changes must happen on the main thread.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mBasketBadge.setVisibility(basketCount == 0 ? View.GONE : View.VISIBLE);
                mBasketBadge.setText(String.valueOf(basketCount));
            }
        });
    }

    /**
     * Called by the filter fragment after a search is submitted.
     */
    public void onSearchSubmitted() {
        closeDrawer();
    }

    private void closeDrawer(){
        mDrawerLayout.closeDrawer(Gravity.START);
    }

    private void openDrawer() {
        mDrawerLayout.openDrawer(Gravity.START);
    }

    private boolean isDrawerOpen(){
        return mDrawerLayout.isDrawerOpen(Gravity.START);
    }

    /**
     * Recomputes the filter badge whenever ActiveFilters reports a change while this listener is
     * registered.
     */
    protected class FilterListener implements ActiveFilters.FilterChangeListenable {

        @Override
        public void onFiltersChanged() {
            refreshFilterList();
        }
    }
}
