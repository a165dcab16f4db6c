/*
 * Represents a balance row for one product, holding a balance that starts at the product's price
 * and can be set later. Rows are matched by product id through equals and hashCode. hasChangedFrom
 * and fillWithValuesFrom compare and copy the balance, so a matched row can be updated in place.
 */
package uk.co.garnolia.garnolia.ui.payments.common.adapter.ProductResultsAdapter.wrappers;

import uk.co.garnolia.garnolia.data.orm.models.payments.Product;

public class BalanceWrapper extends Wrapper
{
    private float   balance;
    private Product product;

    public void setBalance(float balance)
    {
        this.balance = balance;
    }

    public void setProduct(Product product)
    {
        this.product = product;
    }

    /**
     * The product must be non-null, because its price is read here. For example, a product priced
     * 12.5 starts with a balance of 12.5.
     */
    public BalanceWrapper(Product forProduct)
    {
        product = forProduct;
        balance = product.getPrice();

    }

    public String toString()
    {
        return "BalanceWrapper(balance=" + this.getBalance() + ", product=" + this.getProduct() + ")";
    }

    public float getBalance()
    {
        return balance;
    }

    public Product getProduct()
    {
        return product;
    }

    @Override
    public String getDescription()
    {
        return "Balance: " + balance;
    }

    @Override
    public int getType()
    {
        return Wrapper.BALANCE;
    }

    @Override
    public void fillWithValuesFrom(Object toFillFrom)
    {
        // Any argument that is not a BalanceWrapper, including null, is ignored and leaves both
        // fields unchanged.
        if (toFillFrom instanceof BalanceWrapper)
        {
            BalanceWrapper toFillFromBalance = (BalanceWrapper) toFillFrom;
            product = toFillFromBalance.getProduct();
            balance = toFillFromBalance.getBalance();
        }
    }

    @Override
    public boolean hasChangedFrom(Object toCompareTo)
    {
        // Only the balance counts as a change. A different product with the same balance gives
        // false, and so does any argument that is not a BalanceWrapper.
        boolean changed = false;
        if (toCompareTo instanceof BalanceWrapper)
        {
            BalanceWrapper toCompareToBalance = (BalanceWrapper) toCompareTo;
            if (toCompareToBalance.getBalance() != this.getBalance())
            {
                changed = true;
            }
        }
        return changed;
    }

    @Override
    public boolean equals(Object toCompareTo)
    {
        boolean isEqual = false;
        if (toCompareTo instanceof BalanceWrapper)
        {
            BalanceWrapper toCompareToBalance = (BalanceWrapper) toCompareTo;
            if (toCompareTo instanceof BalanceWrapper && product.getId()
                    .equals(toCompareToBalance.getProduct().getId()))
            {
                isEqual = true;
            }
        }
        return isEqual;
    }

    @Override
    public int hashCode()
    {
        // Every instance gets the same prefix, so two wrappers that are equal by product id still
        // hash alike.
        return ("balance" + product.getId()).hashCode();
    }
}
