/*
 * Header row for the basket that shows an item count and a formatted total price, and sends taps
 * on its two buttons to the adapter's listener. The figures are not read from the wrapper:
 * setNumberAndPrice stores them and fill copies them into the text views. setNumberAndPrice must
 * therefore run before fill for the header to show current values.
 */
package uk.co.garnolia.garnolia.ui.payments.common.adapter.ProductResultsAdapter.viewholders;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import uk.co.garnolia.garnolia.R;
import uk.co.garnolia.garnolia.ui.payments.common.adapter.ProductResultsAdapter.ProductResultsBasketAdapter;
import uk.co.garnolia.garnolia.ui.payments.common.adapter.ProductResultsAdapter.wrappers.Wrapper;
import uk.co.garnolia.garnolia.utils.ActivityUtils;

public class ViewHolderBasketHeader extends AbstractViewHolder {

    TextView mItemsInBasket;
    TextView mBasketPrice;
    View mPaymentHistory;
    View mProceedToCheckout;
    private int  number;
    private float price;

    /**
     * Both click handlers capture the listener, so a null listener fails only when a button is
     * tapped.
     */
    public ViewHolderBasketHeader(ViewGroup parent, final ProductResultsBasketAdapter.ProductResultBasketAdapterListenable listener) {
        super(LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_basket_header, parent, false));

        mItemsInBasket = (TextView) itemView.findViewById(R.id.itemsInBasket);
        mBasketPrice = (TextView) itemView.findViewById(R.id.basketPrice);
        mPaymentHistory = itemView.findViewById(R.id.paymentHistory);
        mProceedToCheckout = itemView.findViewById(R.id.proceedToCheckout);

        mPaymentHistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onNavigateToHistory();
            }
        });

        mProceedToCheckout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onNavigateToCheckout();
            }
        });
    }

    @Override
    public void fill(Wrapper wrapper, int position, int colour) {
        // Before any setNumberAndPrice call these fields are zero, so the header shows 0 and the
        // formatted zero price.
        mItemsInBasket.setText(String.valueOf(number));
        mBasketPrice.setText(ActivityUtils.getFormattedPrice(price));
    }

    public void setNumberAndPrice(int number, float price) {
        this.number = number;
        this.price = price;
    }
}
