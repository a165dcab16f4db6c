/*
 * Builds the "to pay" list from five separate local product queries, each shown under its own
 * heading. refreshFromCache starts all five with the current active filters. Each result comes
 * back as its own event type, and its handler stores the products under that type's heading in the
 * inherited mCategories map and then calls display. The list therefore fills in one section at a
 * time as results arrive. The heading strings are static and are set in onCreateView, so the view
 * must be created before any result event is handled.
 */
package uk.co.garnolia.garnolia.ui.payments.results;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.LinkedHashMap;
import java.util.List;

import uk.co.garnolia.garnolia.R;
import uk.co.garnolia.garnolia.data.orm.models.payments.Product;
import uk.co.garnolia.garnolia.interactors.local.ProductQueryInteractor;
import uk.co.garnolia.garnolia.ui.payments.common.adapter.ProductResultsAdapter.ProductResultsAdapter;
import uk.co.garnolia.garnolia.ui.payments.common.utils.ActiveFilters;

public class PaymentResultsProductPaymentsFragment extends PaymentResultsAncestorFragment {

    /**
     * Headings loaded from string resources on each onCreateView and used as keys into
     * mCategories; because the same key is reused, a repeat result for a section replaces that
     * section's products rather than adding a second section.
     */
    public static String mOverduePayments;
    public static String mPaymentsDueShortly;
    public static String mUpcomingPayments;
    public static String mPartPaidPayments;
    public static String mDueBalance;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View toReturn = super.onCreateView(inflater, container, savedInstanceState);

        mOverduePayments = getResources().getString(R.string.overduePayments);
        mPaymentsDueShortly = getResources().getString(R.string.paymentsDueShortly);
        mUpcomingPayments = getResources().getString(R.string.upcomingPayments);
        mPartPaidPayments = getResources().getString(R.string.partPaidProducts);
        mDueBalance = getResources().getString(R.string.lowBalances);

        // Text shown when no section has any products.
        mNoResultsTitle.setText(getResources().getString(R.string.noPaymentsDue));
        mNoResultsText.setText(getResources().getString(R.string.swipeRightToViewTheFullShop));

        return toReturn;
    }

    @Override
    protected void refreshFromCache() {
        // Each query reports back through its own event type, handled below, so the event type,
        // not the order of these calls, decides which heading a result lands under.
        queryForOverdue();
        queryForDueShortly();
        queryForUpcoming();
        queryForPartPaidItems();
        queryForDueBalances();
    }

    @Override
    protected int getColour() {
        return getResources().getColor(R.color.appPrimaryColour);
    }

    @Override
    protected ProductResultsAdapter getAdapterInstance() {
        // Anonymous subclass whose sort hook hands the map back unchanged, so sections appear in
        // the map's own iteration order.
        return new ProductResultsAdapter(mHandler, new ResultsAdapterListener()) {
            @Override
            protected LinkedHashMap<String, List<Product>> getSortedCategories(LinkedHashMap<String, List<Product>> categories) {
                return categories;
            }
        };
    }

    private void queryForOverdue() {
        ProductQueryInteractor.queryForOverdue(ActiveFilters.getFilterList());
    }

    private void queryForDueShortly() {
        ProductQueryInteractor.queryForDueShortly(ActiveFilters.getFilterList());
    }

    private void queryForUpcoming() {
        ProductQueryInteractor.queryForUpcoming(ActiveFilters.getFilterList());
    }

    private void queryForPartPaidItems() {
        // Uses the interactor's part-paid query variant that excludes upcoming items, and its
        // result arrives as the matching event below.
        ProductQueryInteractor.queryForPartPaidWhichArentUpcoming(ActiveFilters.getFilterList());
    }

    private void queryForDueBalances() {
        ProductQueryInteractor.queryForDueBalances(ActiveFilters.getFilterList());
    }

    
    public void onEvent(ProductQueryInteractor.QueryForOverdueProductsEvent event) {
        // put overwrites any earlier list for this heading, so refreshing never duplicates a
        // section; display redraws from the whole map each time any one section changes.
        mCategories.put(mOverduePayments, event.getProducts());
        display();
    }

    
    public void onEvent(ProductQueryInteractor.QueryForDueShortlyProductsEvent event) {
        mCategories.put(mPaymentsDueShortly, event.getProducts());
        display();
    }

    
    public void onEvent(ProductQueryInteractor.QueryForUpcomingProductsEvent event) {
        mCategories.put(mUpcomingPayments, event.getProducts());
        display();
    }

    
    public void onEvent(ProductQueryInteractor.QueryForPartPaidProductsWhichArentUpcomingEvent event) {
        mCategories.put(mPartPaidPayments, event.getProducts());
        display();
    }

    
    public void onEvent(ProductQueryInteractor.QueryForDueBalancesEvent event) {
        mCategories.put(mDueBalance, event.getProducts());
        display();
    }

}
