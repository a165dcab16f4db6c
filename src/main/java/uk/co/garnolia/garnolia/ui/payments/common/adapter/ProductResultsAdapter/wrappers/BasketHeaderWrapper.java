/*
 * Supplies a header row with no data of its own. Filling copies nothing and hasChangedFrom always
 * returns false, so its content never needs refreshing.
 */
package uk.co.garnolia.garnolia.ui.payments.common.adapter.ProductResultsAdapter.wrappers;

public class BasketHeaderWrapper extends Wrapper
{
    public String getDescription()
    {
        return "Basket Header";
    }

    @Override
    public int getType()
    {
        return Wrapper.BASKET_HEADER;
    }

    @Override
    public void fillWithValuesFrom(Object toFillFrom)
    {
    }

    @Override
    public boolean hasChangedFrom(Object toCompareTo)
    {
        return false;
    }
}
