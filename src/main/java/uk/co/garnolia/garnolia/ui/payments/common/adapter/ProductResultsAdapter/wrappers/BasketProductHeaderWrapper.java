/*
 * Shows a product as a basket header row. It reuses ProductWrapper's stock, price and matching
 * logic with an empty title and the PRODUCT_LIKE type.
 */
package uk.co.garnolia.garnolia.ui.payments.common.adapter.ProductResultsAdapter.wrappers;

import uk.co.garnolia.garnolia.data.orm.models.payments.Product;

public class BasketProductHeaderWrapper extends ProductWrapper
{
    public BasketProductHeaderWrapper(Product product)
    {
        super("", product);
    }

    @Override
    public int getType()
    {
        return Wrapper.PRODUCT_LIKE;
    }
}
