package uk.co.garnolia.garnolia.ui.payments.balances;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import uk.co.garnolia.garnolia.R;
import uk.co.garnolia.garnolia.data.orm.models.payments.Product;
import uk.co.garnolia.garnolia.interactors.server.BasketInteractor;
import uk.co.garnolia.garnolia.ui.common.activity.CommonActivityParent;
import uk.co.garnolia.garnolia.utils.ActivityUtils;
import uk.co.garnolia.garnolia.utils.BundleUtils;
import uk.co.garnolia.garnolia.utils.PriceTextWatcher;
import uk.co.garnolia.garnolia.utils.ToastUtils;

/**
 * The balance of a balance product (category 19), which the payments lists open instead of the basket,
 * with the product in its extras: tops it up through the basket (more than nothing and at most the product's
 * price), above its reminder settings and its transactions. The result is RESULT_OK once a top-up is in the basket.
 */
public class BalanceActivity extends CommonActivityParent {

    Product mProduct;
    float mAmount;

    Button mAddToBasket;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_balance);

        mProduct = BundleUtils.getProductFromBundle(getIntent().getExtras());

        ((TextView) findViewById(R.id.name)).setText(mProduct.getName());
        EditText amount = (EditText) findViewById(R.id.price);
        PriceTextWatcher amountTextWatcher = new PriceTextWatcher(amount, Float.MAX_VALUE);
        amount.addTextChangedListener(amountTextWatcher);
        amountTextWatcher.setPriceChangeListener(new PriceTextWatcher.OnPriceChangedListener() {
            @Override
            public void onPriceChanged(float price) {
                mAmount = price;
            }
        });

        mAddToBasket = (Button) findViewById(R.id.addToBasket);
        mAddToBasket.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAddPressed();
            }
        });

        if (savedInstanceState == null) {
            TopUpChildReminderFragment reminder = new TopUpChildReminderFragment();
            reminder.setArguments(getIntent().getExtras());
            TopUpChildHistoryFragment history = new TopUpChildHistoryFragment();
            history.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(R.id.reminder, reminder).add(R.id.history, history).commit();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    private void onAddPressed() {
        if (mAmount <= 0 || mAmount > mProduct.getPrice()) {
            ToastUtils.makeText(getString(R.string.theAmountMustBeMoreThanNothingAndAtMostS, ActivityUtils.getFormattedPrice(mProduct.getPrice())));
        } else {
            mAddToBasket.setEnabled(false);
            BasketInteractor.setProductQuantityInBasket(1, mProduct.getId(), null, mProduct.getChildList().get(0).getId(), null, mAmount, getLoggingName());
        }
    }

    public void onEventMainThread(BasketInteractor.SetProductQuantityInBasketSuccessEvent event) {
        if (getLoggingName().equals(event.getTrackableId())) {
            setResult(RESULT_OK);
            finish();
        }
    }

    public void onEventMainThread(BasketInteractor.SetProductQuantityInBasketErrorEvent event) {
        mAddToBasket.setEnabled(true);
    }
}
