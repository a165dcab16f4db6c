/*
 * Shows a product inside the basket list through a ProductLikeItemView added into the inherited
 * container; fill only passes the wrapper's product to it.
 */
package uk.co.garnolia.garnolia.ui.payments.common.adapter.ProductResultsAdapter.viewholders;

import android.view.ViewGroup;

import uk.co.garnolia.garnolia.R;
import uk.co.garnolia.garnolia.ui.payments.common.adapter.ProductResultsAdapter.wrappers.ProductWrapper;
import uk.co.garnolia.garnolia.ui.payments.common.adapter.ProductResultsAdapter.wrappers.Wrapper;
import uk.co.garnolia.garnolia.ui.payments.common.view.ProductLikeItemView;

public class ViewHolderBasketProduct extends ViewHolderListItem {

    ProductLikeItemView mProductView;

    public ViewHolderBasketProduct(ViewGroup parent) {
        super(parent, R.layout.listitem_basket_product_holder);

        // The row content is built in code and placed into the inflated layout's container.
        mProductView = new ProductLikeItemView(parent.getContext());
        addView(mProductView);
    }

    @Override
    public void fill(Wrapper wrapper, int position, int colour) {
        // Bottom shadow and divider are not touched here; a wrapper that is not a ProductWrapper
        // throws ClassCastException.
        ProductWrapper productWrapper = (ProductWrapper) wrapper;
        mProductView.fill(productWrapper.getProduct());
    }

}
