/*
 * Reuses the product adapter for the basket screen, reading only the "Basket" category. Each
 * product becomes a BasketProductHeaderWrapper followed by one BasketProductItemWrapper per basket
 * item, all under a BasketHeaderWrapper at index 0. After the list is set, item quantities and
 * prices are summed into mNumber and mPrice, which the header row shows when bound. Any wrapper
 * other than a basket item closes the group before it.
 */
package uk.co.garnolia.garnolia.ui.payments.common.adapter.ProductResultsAdapter;

import android.os.Handler;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import uk.co.garnolia.garnolia.data.orm.models.payments.BasketItem;
import uk.co.garnolia.garnolia.data.orm.models.payments.Product;
import uk.co.garnolia.garnolia.ui.payments.common.adapter.ProductResultsAdapter.viewholders.AbstractViewHolder;
import uk.co.garnolia.garnolia.ui.payments.common.adapter.ProductResultsAdapter.viewholders.ViewHolderBasket;
import uk.co.garnolia.garnolia.ui.payments.common.adapter.ProductResultsAdapter.viewholders.ViewHolderBasketHeader;
import uk.co.garnolia.garnolia.ui.payments.common.adapter.ProductResultsAdapter.viewholders.ViewHolderBasketProduct;
import uk.co.garnolia.garnolia.ui.payments.common.adapter.ProductResultsAdapter.wrappers.BasketHeaderWrapper;
import uk.co.garnolia.garnolia.ui.payments.common.adapter.ProductResultsAdapter.wrappers.BasketProductHeaderWrapper;
import uk.co.garnolia.garnolia.ui.payments.common.adapter.ProductResultsAdapter.wrappers.BasketProductItemWrapper;
import uk.co.garnolia.garnolia.ui.payments.common.adapter.ProductResultsAdapter.wrappers.Wrapper;

public class ProductResultsBasketAdapter extends ProductResultsAdapter {

    /**
     * Header totals summed over all basket item rows. They keep their previous values when the
     * basket is empty or missing, since the recount runs only when a header was built.
     */
    private int mNumber;
    private float mPrice;

    public ProductResultsBasketAdapter(Handler handler, final ProductResultBasketAdapterListenable listener) {
        super(handler, listener);

    }

    @Override
    public void setCategories(LinkedHashMap<String, List<Product>> categories) {

        ArrayList<Wrapper> newProductItems = new ArrayList<>();

        List<Product> products = categories.get("Basket");

        Wrapper basketSummaryWrapper = null;

        // A missing or empty basket yields an empty list with no header.
        if (null != products && products.size() > 0) {
            basketSummaryWrapper = new BasketHeaderWrapper();
            newProductItems.add(basketSummaryWrapper);
            for (Product product : products) {
                newProductItems.add(new BasketProductHeaderWrapper(product));
                for (BasketItem item : product.getBasketList()) {
                    newProductItems.add(new BasketProductItemWrapper(item));
                }

                // Marks the last row of each product group; for a product with no basket items,
                // that is its own header.
                getLastWrapperInList(newProductItems).setBottom(true);
            }
        }

        setBackingList(newProductItems);

        if (null != basketSummaryWrapper) {
            // The previous totals are kept only to decide whether the header needs a redraw.
            float oldNumber = mNumber;
            float oldPrice = mPrice;

            mNumber = 0;
            mPrice = 0.0f;

            // Reads the list under its lock while summing, e.g. items with quantities 2 and 1 and
            // prices 3.0 and 1.5 give mNumber 3 and mPrice 4.5.
            synchronized (mBackingList) {
                for (Wrapper wrapper : mBackingList) {
                    if (wrapper instanceof BasketProductItemWrapper) {
                        BasketProductItemWrapper basketWrapper = (BasketProductItemWrapper) wrapper;

                        mNumber += basketWrapper.getQuantity();
                        mPrice += basketWrapper.getBasketItem().getPrice();
                    }
                }
            }

            // Only row 0 is refreshed here, and only when a total changed; all other rows are left
            // to setBackingList.
            if (oldNumber != mNumber || oldPrice != mPrice) {
                notifyItemChanged(0);
            }
        }

        if (null != mListener) {
            mListener.onBackingListChanged();
        }
    }

    @Override
    protected boolean isBottomSeparator(Wrapper wrapper) {
        // Any non-item row ends the group above it, so the last item before each product header
        // becomes bottom, and so does a product header followed directly by another header.
        return !(wrapper instanceof BasketProductItemWrapper);
    }

    @Override
    public int getItemCount() {
        return super.getItemCount();
    }

    @Override
    public int getItemViewType(int position) {
        // Row 0 always uses the header view type, whatever wrapper sits there.
        if (position == 0) return Wrapper.BASKET_HEADER;
        return super.getItemViewType(position);
    }

    @Override
    public AbstractViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {

        if (viewType == Wrapper.BASKET_HEADER) {
            // mListener came from the ProductResultBasketAdapterListenable constructor argument,
            // so the cast matches what was stored.
            return new ViewHolderBasketHeader(parent, (ProductResultBasketAdapterListenable) mListener);
        } else if (viewType == Wrapper.PRODUCT_LIKE) {
            return new ViewHolderBasketProduct(parent);
        } else if (viewType == Wrapper.BASKET) {
            return new ViewHolderBasket(parent);
        } else {
            return super.onCreateViewHolder(parent, viewType);
        }
    }

    @Override
    public void onBindViewHolder(final AbstractViewHolder holder, final int position) {
        // The header's content comes from the stored totals rather than a wrapper, so fill
        // receives null.
        if (position == 0) {
            ((ViewHolderBasketHeader) holder).setNumberAndPrice(mNumber, mPrice);
            holder.fill(null, position, mColour);
        } else {
            super.onBindViewHolder(holder, position);
        }
    }

    /**
     * Adds the navigation callbacks the basket header needs.
     */
    public interface ProductResultBasketAdapterListenable extends ProductResultAdapterListenable {
        void onNavigateToHistory();

        void onNavigateToCheckout();
    }
}
