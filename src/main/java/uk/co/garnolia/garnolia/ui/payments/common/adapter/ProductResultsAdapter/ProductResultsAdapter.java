/*
 * Turns a map of category name to products into a flat RecyclerView list of wrappers. Each
 * non-empty category gets a ToolbarWrapper header followed by its products, with balance products
 * wrapped as BalanceWrapper and the rest as ProductWrapper. setCategories builds the new list,
 * hands it to the superclass through setBackingList, then tells the listener. When the superclass
 * reports a change through compareAndAssignBackingListWithNotifications, the bottom flags are
 * recomputed. The sort direction for each section lives in mSortingValues: the toolbar holder's
 * onSort toggles it, and the comparator reads it on the next setCategories call.
 */
package uk.co.garnolia.garnolia.ui.payments.common.adapter.ProductResultsAdapter;

import android.os.Handler;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import uk.co.garnolia.garnolia.data.orm.models.payments.Product;
import uk.co.garnolia.garnolia.ui.common.adapter.RecyclerViewAdapterWithComparator;
import uk.co.garnolia.garnolia.ui.payments.common.adapter.ProductResultsAdapter.viewholders.AbstractViewHolder;
import uk.co.garnolia.garnolia.ui.payments.common.adapter.ProductResultsAdapter.viewholders.ViewHolderBalance;
import uk.co.garnolia.garnolia.ui.payments.common.adapter.ProductResultsAdapter.viewholders.ViewHolderProduct;
import uk.co.garnolia.garnolia.ui.payments.common.adapter.ProductResultsAdapter.viewholders.ViewHolderToolbar;
import uk.co.garnolia.garnolia.ui.payments.common.adapter.ProductResultsAdapter.wrappers.BalanceWrapper;
import uk.co.garnolia.garnolia.ui.payments.common.adapter.ProductResultsAdapter.wrappers.ProductWrapper;
import uk.co.garnolia.garnolia.ui.payments.common.adapter.ProductResultsAdapter.wrappers.ToolbarWrapper;
import uk.co.garnolia.garnolia.ui.payments.common.adapter.ProductResultsAdapter.wrappers.Wrapper;
import uk.co.garnolia.garnolia.ui.payments.common.utils.PaymentCategories;
import uk.co.garnolia.garnolia.ui.payments.common.view.ProductItemView;
import uk.co.garnolia.garnolia.utils.Log;

public class ProductResultsAdapter extends RecyclerViewAdapterWithComparator<AbstractViewHolder, Wrapper> {

    /**
     * Colour passed to every holder's fill at bind time, so a change made through setColour shows
     * only on rows bound afterwards.
     */
    protected int mColour;
    /**
     * Sort direction per category title: false sorts that section by name descending, while true
     * or a missing entry sorts it ascending.
     */
    public LinkedHashMap<String, Boolean> mSortingValues = new LinkedHashMap<>();

    /**
     * Only the listener is stored; it receives sort taps, add presses and list-change callbacks.
     */
    public ProductResultsAdapter(Handler handler, final ProductResultAdapterListenable listener) {
        super();

        mListener = listener;
    }

    public void setCategories(LinkedHashMap<String, List<Product>> categories) {

        ArrayList<Wrapper> newProductItems = new ArrayList<>();

        Map<String, List<Product>> localCategories = getSortedCategories(categories);

        if (null != localCategories) {
            // Iteration over a Collections.synchronizedMap must hold the map's own lock, which its
            // single-call methods also use.
            synchronized (localCategories) {
                for (final String key : localCategories.keySet()) {
                    List<Product> products = localCategories.get(key);
                    // A null or empty product list adds no header, so a category shows only if it
                    // has at least one product.
                    if (null != products && products.size() > 0) {
                        // The header carries the title and product count, e.g. a key with 3
                        // products gives ToolbarWrapper(key, 3).
                        newProductItems.add(new ToolbarWrapper(key, products.size()));
                        // Sorts the caller's list in place by name; key is captured so each
                        // section reads its own direction.
                        Collections.sort(products, new Comparator<Product>() {
                            @Override
                            public int compare(Product product, Product product2) {

                                int compareValue = product.getName().compareTo(product2.getName());

                                // Reverses the order only when this section's flag is explicitly
                                // false, e.g. a name comparison of -5 becomes 1 and one of 5
                                // becomes -1.
                                if (mSortingValues.containsKey(key) && !mSortingValues.get(key)) {
                                    if (compareValue < 0) {
                                        compareValue = 1;
                                    } else if (compareValue > 0) {
                                        compareValue = -1;
                                    } else {
                                        compareValue = 0;
                                    }
                                }

                                return compareValue;
                            }
                        });
                        for (Product product : products) {
                            if (product.getCategoryId() == PaymentCategories.BALANCE) {
                                newProductItems.add(new BalanceWrapper(product));
                            } else {
                                newProductItems.add(new ProductWrapper(key, product));
                            }
                        }
                        // Marks the section's final product as the bottom of its group; the list
                        // can't be empty here because the header was just added.
                        getLastWrapperInList(newProductItems).setBottom(true);
                    }
                }
            }
        }

        // Assigns the list under the same lock that onBindViewHolder takes.
        synchronized (mBackingList) {
            setBackingList(newProductItems);
        }

        // The listener hears about the change only after the new list is assigned.
        if (null != mListener) {
            mListener.onBackingListChanged();
        }
    }

    @Override
    public void onItemInsertedAtIndex(int index) {
        super.onItemInsertedAtIndex(index);

        if (null != mListener) {
            mListener.onItemInsertedAtIndex(index);
        }
    }

    /**
     * Null keys are dropped, and the keys are placed by String.compareTo. The result is a
     * synchronized LinkedHashMap whose iteration order follows sortedKeys; setCategories iterates
     * it under its lock.
     */
    protected Map<String, List<Product>> getSortedCategories(LinkedHashMap<String, List<Product>> categories) {

        List<String> sortedKeys = Collections.synchronizedList(new ArrayList<String>());

        for (String key : categories.keySet()) {
            if (null != key) {
                for (int i = 0; i < sortedKeys.size(); i++) {
                    if (key.compareTo(sortedKeys.get(i)) < 0) {
                        sortedKeys.add(i, key);
                        break;
                    }
                }
                sortedKeys.add(key);
            }
        }

        Map<String, List<Product>> sortedCategory = Collections.synchronizedMap(new LinkedHashMap<String, List<Product>>());

        for (String key : sortedKeys) {
            sortedCategory.put(key, categories.get(key));
        }

        return sortedCategory;
    }

    /**
     * For an empty list, returns a throwaway ToolbarWrapper so callers can call setBottom without
     * a size check; the flag set on it reaches nothing.
     */
    protected Wrapper getLastWrapperInList(ArrayList<Wrapper> list) {
        return list.size() == 0 ? new ToolbarWrapper("", -1) : list.get(list.size() - 1);
    }

    protected ProductResultAdapterListenable mListener;
    /**
     * Shared by product and balance holders; it forwards each add press, with its position and
     * size, to the listener.
     */
    protected ProductItemView.OnAddPressListenable mOnAddPressListenable = new ProductItemView.OnAddPressListenable() {
        @Override
        public void onAddPressed(int[] xy, int width, int height, Product product) {
            mListener.onAddPressed(xy, width, height, product);
        }
    };

    /**
     * Bottom flags are recomputed only when the superclass returns true, because inserts or
     * removals can change which item ends each group.
     */
    @Override
    protected boolean compareAndAssignBackingListWithNotifications(List<Wrapper> newProductItems) {

        boolean toReturn = super.compareAndAssignBackingListWithNotifications(newProductItems);

        if (toReturn) {
            updateBottomValues();
        }

        return toReturn;
    }

    /**
     * An item is bottom when it is last or the next item is a separator, e.g. [Toolbar, P, P,
     * Toolbar, P] makes indexes 2 and 4 bottom. Only items whose flag flips are notified.
     */
    private void updateBottomValues() {

        for (int i = 1; i <= mBackingList.size(); i++) {

            boolean shouldBeBottom = i == mBackingList.size() ||
                    isBottomSeparator(mBackingList.get(i));

            Wrapper previousWrapper = mBackingList.get(i - 1);

            if (previousWrapper.isBottom() != shouldBeBottom) {
                previousWrapper.setBottom(shouldBeBottom);
                notifyItemChanged(i - 1);
            }
        }
    }

    /**
     * Decides which wrapper starts a new group; subclasses override it to change where groups end.
     */
    protected boolean isBottomSeparator(Wrapper wrapper) {
        return wrapper instanceof ToolbarWrapper;
    }


    @Override
    public int getItemViewType(int position) {
        // The wrapper's type picks the holder branch in onCreateViewHolder.
        return mBackingList.get(position).getType();
    }

    @Override
    public AbstractViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {

        if (viewType == Wrapper.TOOLBAR) {
            return new ViewHolderToolbar(parent) {
                @Override
                public void onSort(String title) {
                    // The first tap on a section stores false (descending) and later taps flip it.
                    // Nothing is re-sorted here; the new direction applies when setCategories next
                    // runs its comparator.
                    Boolean currentSortValue = mSortingValues.get(title);
                    if (currentSortValue == null) {
                        mSortingValues.put(title, false);
                    } else {
                        if (currentSortValue) {
                            mSortingValues.put(title, false);
                        } else {
                            mSortingValues.put(title, true);
                        }
                    }

                    mListener.onSort(title);
                }
            };
        } else if (viewType == Wrapper.BALANCE) {
            return new ViewHolderBalance(parent, mOnAddPressListenable);
        } else if (viewType == Wrapper.PRODUCT) {
            return new ViewHolderProduct(parent, mOnAddPressListenable);
        }
        // A view type with no matching branch yields null.
        return null;
    }

    @Override
    public void onBindViewHolder(final AbstractViewHolder holder, final int position) {

        synchronized (mBackingList) {
            // A position past the end is logged instead of throwing.
            if (mBackingList.size() > position) {
                holder.fill(mBackingList.get(position), position, mColour);
            } else {
                Log.e("ProductResultsAdapter", "Tried to bind to index " + position + " while only has " + mBackingList.size());
            }
        }
    }

    public void setColour(int colour) {
        mColour = colour;
    }


    /**
     * Callbacks from the adapter to its host, including add presses inherited from
     * OnAddPressListenable.
     */
    public interface ProductResultAdapterListenable extends ProductItemView.OnAddPressListenable {
        boolean isQuerying();

        void onSort(String title);

        String getError();

        void clearError();

        void onBackingListChanged();

        void onItemInsertedAtIndex(int stateIndex);

        void onRetry();
    }
}
