package uk.co.garnolia.garnolia.ui.payments.common.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import uk.co.garnolia.garnolia.data.orm.models.payments.ProductFilter;

/*
    Used in the search sphere to indicate what filters are currently applied
    Some of the ActiveFilters inner methods are synchronized

    See the FilterChangeListenable interface below for details on usage
 */
public class ActiveFilters
{
    /**
     * Static, so it is shared across the app until clear() is called. Every loop over it below
     * holds its lock, because a synchronized list does not lock its iterator.
     */
    private static final List<ProductFilter>         mActiveFilters           = Collections.synchronizedList(new ArrayList<ProductFilter>());
    // Used by blocking searches to listen for changes
    private static final List<FilterChangeListenable> mFilterChangeListeners = new ArrayList<>();

    /**
     * Adding a filter. If the filter field is already active, its first title and value are added to it,
     * otherwise a copy of the whole filter is added.
     *
     * @param filter The filter that is about to be added
     */
    public static void addFilter(final ProductFilter filter)
    {
        synchronized (mActiveFilters)
        {
            boolean isFilterActive = false;
            for (ProductFilter productFilter : mActiveFilters)
            {
                if (productFilter.getFilterField().equals(filter.getFilterField()))
                {
                    isFilterActive = true;
                    // Only the first title and value of the incoming filter are merged, so it
                    // needs at least one of each. The loop has no break, so every entry with the
                    // same field gets them.
                    productFilter.addFilterTitleAndValue(filter.getFilterTitle()[0], filter.getFilterValue()[0]);
                }
            }

            if (!isFilterActive)
            {
                // A new ProductFilter built from the argument is stored, not the argument itself.
                mActiveFilters.add(new ProductFilter(filter));
            }
        }

        // Listeners are called after the list lock is released, so a listener on another thread
        // can read the filters without waiting on this method.
        onFiltersChanged();
    }

    /**
     * Remove filter from the ActiveFilters list. It searches by field, and then by the first value in the title and value string arrays.
     *
     * @param filter What to remove
     */
    public static void removeFilter(final ProductFilter filter)
    {
        synchronized (mActiveFilters)
        {
            // Loops over a snapshot, because entries are removed from mActiveFilters inside the
            // loop. Removing from a list while a for-each runs over it throws
            // ConcurrentModificationException.
            List<ProductFilter> iterableList = new ArrayList<>();
            for (ProductFilter productFilter : mActiveFilters)
            {
                iterableList.add(productFilter);
            }
            for (ProductFilter productFilter : iterableList)
            {
                if (productFilter.getFilterField().equals(filter.getFilterField()))
                {
                    productFilter.removeFilterTitleAndValue(filter.getFilterTitle()[0], filter.getFilterValue()[0]);
                    // A filter left with no values is dropped entirely, so isBeingFiltered turns
                    // false once the last value goes.
                    if (productFilter.getFilterValue().length == 0)
                    {
                        mActiveFilters.remove(productFilter);
                    }
                }
            }
        }

        onFiltersChanged();
    }

    /**
     * Get the filter list in an unmodifiable format
     *
     * @return Unmodifiable list
     */
    public static List<ProductFilter> getFilterList()
    {
        // A live read-only view, not a copy, so it shows later changes made through this class.
        return Collections.unmodifiableList(mActiveFilters);
    }

    /*
        Queries that are currently being filtered ? true / false
     */
    public static boolean isBeingFiltered()
    {
        return mActiveFilters.size() > 0;
    }

    /**
     * Clear removes all the blocking change listeners AND the filters
     */
    public static void clear()
    {
        // Listeners are removed before the filters are cleared, and none are notified of the
        // clear.
        synchronized (mFilterChangeListeners)
        {
            mFilterChangeListeners.clear();
        }

        synchronized (mActiveFilters)
        {
            mActiveFilters.clear();
        }
    }

    /**
     * Remember that listeners must be unregistered to remove memory leaks!
     *
     * @param listener The listener you wish to register
     */
    public static void registerBlockingFilterListenerForUpdates(FilterChangeListenable listener)
    {
        synchronized (mFilterChangeListeners)
        {
            mFilterChangeListeners.add(listener);
        }
    }

    public static void unregisterBlockingFilterListenerForUpdates(FilterChangeListenable listener)
    {
        synchronized (mFilterChangeListeners)
        {
            mFilterChangeListeners.remove(listener);
        }
    }

    private static void onFiltersChanged()
    {
        synchronized (mFilterChangeListeners)
        {
            // Callbacks run while the listener lock is held. A listener on another thread that
            // registers or unregisters waits until all have run. Doing it from inside the callback
            // on the same thread throws ConcurrentModificationException.
            for (FilterChangeListenable listener : mFilterChangeListeners)
            {
                listener.onFiltersChanged();
            }
        }
    }

    /**
     * This interface may be implemented by a class that is listening for blocking changes to the ActiveFilters class
     * ie. Filters to products
     */
    public interface FilterChangeListenable
    {
        /**
         * The active filter list has changed. No parameters as the current filters can be read from ActiveFilters,
         * which has already been changed when this is called.
         */
        void onFiltersChanged();
    }
}
