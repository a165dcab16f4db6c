/*
 * Shows every product that matches the active filters, grouped by category. refreshFromCache asks
 * the interactor for all products. The result event rebuilds the inherited category map from
 * scratch and then calls display.
 */
package uk.co.garnolia.garnolia.ui.payments.results;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import uk.co.garnolia.garnolia.R;
import uk.co.garnolia.garnolia.data.orm.models.payments.Product;
import uk.co.garnolia.garnolia.interactors.local.ProductQueryInteractor;
import uk.co.garnolia.garnolia.ui.payments.common.adapter.ProductResultsAdapter.ProductResultsAdapter;
import uk.co.garnolia.garnolia.ui.payments.common.utils.ActiveFilters;

public class PaymentResultsProductShopFragment extends PaymentResultsAncestorFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View toReturn = super.onCreateView(inflater, container, savedInstanceState);

        // Empty-state texts for when no product matches.
        mNoResultsTitle.setText(getResources().getString(R.string.noItemsInShop));
        mNoResultsText.setText(getResources().getString(R.string.swipeLeftForPaymentsOrRightForBasket));

        return toReturn;
    }

    @Override
    protected void refreshFromCache() {
        ProductQueryInteractor.queryForAll(ActiveFilters.getFilterList());
    }

    
    public void onEvent(ProductQueryInteractor.QueryForAllProductsEvent event) {
        // The map is cleared first so that categories with no matching products in the new result
        // disappear instead of keeping stale lists.
        mCategories.clear();
        // Groups the products by category and creates a list the first time a category is seen;
        // for example, A(Food), B(Drink), C(Food) gives Food:[A, C] and Drink:[B], with products
        // kept in result order within each list.
        for (Product product : event.getProducts()) {
            if (!mCategories.containsKey(product.getCategory())) {
                mCategories.put(product.getCategory(), new ArrayList<Product>());
            }
            mCategories.get(product.getCategory()).add(product);
        }
        display();
    }

    @Override
    protected int getColour() {
        return getResources().getColor(R.color.appPrimaryColour);
    }

    @Override
    protected ProductResultsAdapter getAdapterInstance() {
        // Uses the adapter without overriding its sort hook, unlike the payments tab, which
        // returns its categories unchanged.
        return new ProductResultsAdapter(mHandler, new ResultsAdapterListener());
    }

}
