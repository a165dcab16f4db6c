/*
 * Base type for every row in the product results list. Each subclass returns one of the type
 * constants from getType and a text description, and any row can be flagged as the bottom row.
 */
package uk.co.garnolia.garnolia.ui.payments.common.adapter.ProductResultsAdapter.wrappers;

import uk.co.garnolia.garnolia.ui.common.adapter.RecyclerViewAdapterWithComparator;

public abstract class Wrapper extends RecyclerViewAdapterWithComparator.ComparableClass
{
    /**
     * The values are distinct, so getType can tell row kinds apart; 5 is not used.
     */
    public static final int TOOLBAR        = 1;
    public static final int PRODUCT        = 2;
    public static final int PRODUCT_LIKE   = 3;//Likely we could find a better name for this
    public static final int BASKET         = 4;
    public static final int BASKET_HEADER  = 6;
    public static final int BALANCE        = 7;

    private boolean         mBottom        = false;
    private boolean         mAboveProduct  = false;

    public boolean isBottom()
    {
        return mBottom;
    }

    public void setBottom(boolean bottom)
    {
        mBottom = bottom;
    }

    public abstract String getDescription();

    public abstract int getType();
}
