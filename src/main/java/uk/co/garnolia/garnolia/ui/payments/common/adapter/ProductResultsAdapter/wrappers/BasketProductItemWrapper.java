/*
 * Wraps one basket item as a row and takes a snapshot of its in-cart quantity when constructed.
 * Rows match by basket item id. A matched row counts as changed only when the stored quantity
 * differs, and fillWithValuesFrom then takes both the newer quantity and the newer item.
 */
package uk.co.garnolia.garnolia.ui.payments.common.adapter.ProductResultsAdapter.wrappers;

import uk.co.garnolia.garnolia.data.orm.models.payments.BasketItem;

public class BasketProductItemWrapper extends Wrapper
{
    private BasketItem mBasketItem;
    private int        mQuantity;

    /**
     * The quantity is copied only once, here. Later changes to the item's cart quantity are not
     * seen until fillWithValuesFrom runs.
     */
    public BasketProductItemWrapper(BasketItem basketItem)
    {
        mBasketItem = basketItem;
        mQuantity = basketItem.getQuantityInCart();
    }

    public BasketItem getBasketItem()
    {
        return mBasketItem;
    }

    public int getQuantity()
    {
        return mQuantity;
    }

    @Override
    public String getDescription()
    {
        return "Basket: " + mBasketItem.getId() + ": " + mBasketItem.getName();
    }

    @Override
    public int getType()
    {
        return Wrapper.BASKET;
    }

    @Override
    public boolean equals(Object toCompare)
    {
        if (toCompare instanceof BasketProductItemWrapper)
        {
            return mBasketItem.getId().equals(((BasketProductItemWrapper) toCompare).getBasketItem().getId());
        }
        else
        {
            return false;
        }
    }

    @Override
    public int hashCode()
    {
        return mBasketItem.getId().hashCode();
    }

    @Override
    public void fillWithValuesFrom(Object toFillFrom)
    {
        // The argument must be a BasketProductItemWrapper, or this throws ClassCastException.
        BasketProductItemWrapper wrapper = (BasketProductItemWrapper) toFillFrom;
        mQuantity = wrapper.getQuantity();
        mBasketItem = wrapper.getBasketItem();
    }

    @Override
    public boolean hasChangedFrom(Object toCompareTo)
    {
        // As in fillWithValuesFrom, any other type throws ClassCastException. Only the quantity is
        // compared, not the item's name.
        BasketProductItemWrapper wrapper = (BasketProductItemWrapper) toCompareTo;
        return mQuantity != wrapper.getQuantity();
    }
}
