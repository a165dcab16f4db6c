/*
 * Represents a product row, holding a title plus snapshots of the product's available stock and
 * total paid, taken at construction. Two rows match when both product id and title agree.
 * hasChangedFrom then reports a difference in stock or price paid, and fillWithValuesFrom copies
 * those values across along with the newer product object.
 */
package uk.co.garnolia.garnolia.ui.payments.common.adapter.ProductResultsAdapter.wrappers;

import uk.co.garnolia.garnolia.data.orm.models.payments.Product;
import uk.co.garnolia.garnolia.utils.Log;

public class ProductWrapper extends Wrapper
{
    private float   mPricePaid;
    private int     mStock;
    private Product mProduct;
    private String  mTitle;

    public ProductWrapper(String title, Product product)
    {
        mTitle = title;
        mProduct = product;
        // Available stock leaves out what is already in the cart. For example, stock 10 with 3 in
        // the cart stores 7.
        mStock = product.getStock() - product.getQuantityInCart();
        mPricePaid = product.getTotalPaid();
    }

    public void log()
    {
        Log.e("Wrapper", getDescription());
    }

    public String getTitle()
    {
        return mTitle;
    }

    public Product getProduct()
    {
        return mProduct;
    }

    public float getPricePaid()
    {
        return mPricePaid;
    }

    private int getStock()
    {
        return mStock;
    }

    private void setPricePaid(float pricePaid)
    {
        mPricePaid = pricePaid;
    }

    private void setStock(int stock)
    {
        mStock = stock;
    }

    @Override
    public String getDescription()
    {
        return "Product " + mProduct.getId() + ": " + mProduct.getName();
    }

    @Override
    public int getType()
    {
        return Wrapper.PRODUCT;
    }

    @Override
    public boolean equals(Object toCompare)
    {
        boolean isEqual = false;
        if (toCompare instanceof ProductWrapper)
        {
            ProductWrapper toCompareProduct = (ProductWrapper) toCompare;
            if (mProduct.getId().equals(toCompareProduct.getProduct().getId()) && mTitle.equals(toCompareProduct.getTitle()))
            {
                isEqual = true;
            }
        }
        return isEqual;
    }

    /**
     * Hashing on the product id alone stays consistent with equals, since equal wrappers share an
     * id. The same product under two titles hashes alike but does not match.
     */
    @Override
    public int hashCode()
    {
        return mProduct.getId().hashCode();
    }

    @Override
    public void fillWithValuesFrom(Object masterComparable)
    {
        // The title is not copied because it is part of equality. Any argument that is not a
        // ProductWrapper throws ClassCastException.
        ProductWrapper toFillFrom = (ProductWrapper) masterComparable;
        setStock(toFillFrom.getStock());
        setPricePaid(toFillFrom.getPricePaid());
        mProduct = toFillFrom.getProduct();
    }

    @Override
    public boolean hasChangedFrom(Object masterComparable)
    {
        ProductWrapper toCompareTo = (ProductWrapper) masterComparable;
        return getStock() != toCompareTo.getStock() || getPricePaid() != toCompareTo.getPricePaid();
    }
}
