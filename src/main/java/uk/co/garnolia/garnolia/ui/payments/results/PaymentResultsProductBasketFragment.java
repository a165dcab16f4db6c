/*
 * Serves as the basket page of the results pager, reusing the base list but filling it from a
 * local query for products that have basket items, and refreshing from the server by fetching the
 * basket. refreshFromCache only starts that query; the success event then replaces the map with a
 * single "Basket" category and displays it. The page also shows a link to order history,
 * basket-specific no-results text, and no filter indicator.
 */
package uk.co.garnolia.garnolia.ui.payments.results;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import uk.co.garnolia.garnolia.R;
import uk.co.garnolia.garnolia.interactors.local.BasketQueryInteractor;
import uk.co.garnolia.garnolia.interactors.server.BasketInteractor;
import uk.co.garnolia.garnolia.ui.payments.checkout.CheckoutActivity;
import uk.co.garnolia.garnolia.ui.payments.common.adapter.ProductResultsAdapter.ProductResultsAdapter;
import uk.co.garnolia.garnolia.ui.payments.common.adapter.ProductResultsAdapter.ProductResultsBasketAdapter;
import uk.co.garnolia.garnolia.ui.payments.history.OrderHistoryActivity;

public class PaymentResultsProductBasketFragment extends PaymentResultsAncestorFragment {

    boolean sortAscending = true;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View toReturn = super.onCreateView(inflater, container, savedInstanceState);

        // Skips all extra view setup when the base class returned no view.
        if (toReturn == null) {
            return null;
        }

        View mGoToPaymentsHistory = toReturn.findViewById(R.id.paymentHistory);

        mNoResultsTitle.setText(this.getResources().getString(R.string.noItemsInBasket));
        mNoResultsText.setText(this.getResources().getString(R.string.swipeLeftToViewTheFullShop));

        mGoToPaymentsHistory.setVisibility(View.VISIBLE);

        mGoToPaymentsHistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().startActivity(new Intent(getActivity(), OrderHistoryActivity.class));
            }
        });

        // Posted to the swipe layout so the initial spinner state is applied once the view is
        // attached; it checks fetches only, and query state is added by refreshSpinner on later
        // events.
        mSwipeLayout.post(new Runnable() {
            @Override
            public void run() {
                mSwipeLayout.setRefreshing(isFetching());
            }
        });
        return toReturn;
    }

    /**
     * Basket fetch state changes are handled here on top of the events the base class already
     * receives.
     */
    public void onEvent(BasketInteractor.FetchBasketStateChangeEvent event) {
        refreshSpinner();
    }

    public void onEvent(BasketQueryInteractor.QueryForProductsWithBasketItemsSuccessEvent event) {
        // Cleared first so the single "Basket" category replaces any earlier contents instead of
        // sitting beside them.
        mCategories.clear();
        mCategories.put("Basket", event.getProductItems());
        display();
    }

    @Override
    protected void refreshFromServer() {
        BasketInteractor.fetchBasket();
    }

    @Override
    protected void refreshFromCache() {
        BasketQueryInteractor.queryForProductsWithBasketItems();
    }

    @Override
    protected int getColour() {
        return this.getResources().getColor(R.color.appPrimaryColour);
    }

    @Override
    protected ProductResultsAdapter getAdapterInstance() {
        return new ProductResultsBasketAdapter(mHandler, new ResultsBasketAdapterListener());
    }

    @Override
    protected void refreshFilterIndicator() {
        // The basket shows no filter indicator.
    }

    protected class ResultsBasketAdapterListener extends ResultsAdapterListener implements ProductResultsBasketAdapter.ProductResultBasketAdapterListenable {

        @Override
        public void onSort(String title) {
            // Each sort tap flips sortAscending and then requeries the basket.
            sortAscending = !sortAscending;
            refreshFromCache();
        }

        @Override
        public void onNavigateToCheckout() {

            Intent newIntent = new Intent(getContext(), CheckoutActivity.class);
            startActivity(newIntent);
        }

        @Override
        public void onNavigateToHistory() {
            startActivity(new Intent(getContext(), OrderHistoryActivity.class));
        }
    }
}
