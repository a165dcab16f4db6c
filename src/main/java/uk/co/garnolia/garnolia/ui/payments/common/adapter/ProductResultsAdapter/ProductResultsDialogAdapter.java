/*
 * Shows one flat list of products for a dialog, with no headers or sorting. PRODUCT rows use the
 * dialog-specific holder, and other types fall back to the base adapter's holders.
 */
package uk.co.garnolia.garnolia.ui.payments.common.adapter.ProductResultsAdapter;

import android.os.Handler;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import uk.co.garnolia.garnolia.data.orm.models.payments.Product;
import uk.co.garnolia.garnolia.ui.payments.common.adapter.ProductResultsAdapter.viewholders.AbstractViewHolder;
import uk.co.garnolia.garnolia.ui.payments.common.adapter.ProductResultsAdapter.viewholders.ViewHolderProductDialog;
import uk.co.garnolia.garnolia.ui.payments.common.adapter.ProductResultsAdapter.wrappers.ProductWrapper;
import uk.co.garnolia.garnolia.ui.payments.common.adapter.ProductResultsAdapter.wrappers.Wrapper;

public class ProductResultsDialogAdapter extends ProductResultsAdapter {

    public ProductResultsDialogAdapter(Handler handler, final ProductResultAdapterDialogListenable listener) {
        super(handler, listener);

    }

    @Override
    public void setCategories(LinkedHashMap<String, List<Product>> categories) {

        ArrayList<Wrapper> newProductItems = new ArrayList<>();

        // The list is filled only when the map has exactly one entry, read from the "" key, and
        // each product gets an empty category; any other size leaves the list empty.
        if (categories.size() == 1) {
            for (Product product : categories.get("")) {
                newProductItems.add(new ProductWrapper("", product));
            }

            // If there are no products, this only marks the placeholder returned by
            // getLastWrapperInList.
            getLastWrapperInList(newProductItems).setBottom(true);
        }

        // Assigns the list under the same lock the base onBindViewHolder takes.
        synchronized (mBackingList) {
            setBackingList(newProductItems);
        }
    }

    @Override
    public AbstractViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        if (viewType == Wrapper.PRODUCT) {
            // The add-press listener is shared with the base holders and forwards presses to the
            // listener.
            return new ViewHolderProductDialog(parent, mOnAddPressListenable);
        } else {
            return super.onCreateViewHolder(parent, viewType);
        }
    }

    public interface ProductResultAdapterDialogListenable extends ProductResultAdapterListenable {
        void finish();
    }
}
