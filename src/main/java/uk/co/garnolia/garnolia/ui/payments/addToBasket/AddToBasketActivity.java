package uk.co.garnolia.garnolia.ui.payments.addToBasket;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import uk.co.garnolia.garnolia.R;
import uk.co.garnolia.garnolia.data.orm.models.payments.BasketItem;
import uk.co.garnolia.garnolia.data.orm.models.payments.Product;
import uk.co.garnolia.garnolia.data.orm.models.payments.ProductChildren;
import uk.co.garnolia.garnolia.data.orm.models.payments.ProductOptionValue;
import uk.co.garnolia.garnolia.interactors.server.BasketInteractor;
import uk.co.garnolia.garnolia.interactors.server.ProductsInteractor;
import uk.co.garnolia.garnolia.ui.common.activity.CommonActivityParent;
import uk.co.garnolia.garnolia.ui.payments.common.adapter.InstallmentListAdapter;
import uk.co.garnolia.garnolia.ui.payments.common.adapter.RadioListAdapter;
import uk.co.garnolia.garnolia.ui.payments.common.view.PlusMinusView;
import uk.co.garnolia.garnolia.utils.ActivityUtils;
import uk.co.garnolia.garnolia.utils.BundleUtils;
import uk.co.garnolia.garnolia.utils.ToastUtils;
import uk.co.garnolia.garnolia.view.ManualSetRadioButton;

/**
 * Puts a product in the basket: the child it is for, its option, the quantity and, for a product paid by
 * instalments, the instalments to pay now. Out of stock, a product with a waiting list offers to join it.
 * Started for a result with the product in its extras ({@link BundleUtils#addProductToBundle}); the result is
 * RESULT_OK once the basket has changed.
 */
public class AddToBasketActivity extends CommonActivityParent {

    Product mProduct;
    ProductChildren mChild;
    ProductOptionValue mOption;
    BasketItem mBasketItem;
    int mQuantity = 1;
    int mStockLeft;
    float mPricePerItem;

    TextView mPrice;
    PlusMinusView mPlusMinusView;
    Button mAddToBasket;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_to_basket);

        mProduct = BundleUtils.getProductFromBundle(getIntent().getExtras());
        mPricePerItem = mProduct.getPrice();

        ((TextView) findViewById(R.id.name)).setText(mProduct.getName());
        mPrice = (TextView) findViewById(R.id.price);
        mPlusMinusView = (PlusMinusView) findViewById(R.id.plusMinus);
        mAddToBasket = (Button) findViewById(R.id.addToBasket);

        RadioListAdapter<ProductChildren> childAdapter = new RadioListAdapter<ProductChildren>() {
            @Override
            public void fill(ProductChildren child, TextView title, TextView description, ManualSetRadioButton button) {
                title.setText(child.getName());
            }
        };
        childAdapter.setOnItemSelectedListener(new RadioListAdapter.OnItemSelectListener<ProductChildren>() {
            @Override
            public void onItemSelected(ProductChildren child) {
                mChild = child;
                onChoiceChanged();
            }
        });
        if (mProduct.getChildList().size() == 1) {
            mChild = mProduct.getChildList().get(0);
            childAdapter.setSelectedId(mChild.getId());
        }
        childAdapter.setContent(mProduct.getChildList());
        setList(R.id.childList, childAdapter);

        RadioListAdapter<ProductOptionValue> optionAdapter = new RadioListAdapter<ProductOptionValue>() {
            @Override
            public void fill(ProductOptionValue option, TextView title, TextView description, ManualSetRadioButton button) {
                title.setText(option.getName());
                description.setText(mProduct.isStockEnabled() && option.getStock() <= 0 ? getString(R.string.outOfStock) : "");
            }
        };
        optionAdapter.setOnItemSelectedListener(new RadioListAdapter.OnItemSelectListener<ProductOptionValue>() {
            @Override
            public void onItemSelected(ProductOptionValue option) {
                mOption = option;
                onChoiceChanged();
            }
        });
        optionAdapter.setContent(mProduct.getOptionValueList());
        setList(R.id.optionList, optionAdapter);

        // ticking instalments sets the amount to pay now: what they come to, less what is already paid
        InstallmentListAdapter installmentAdapter = new InstallmentListAdapter();
        installmentAdapter.setListener(new InstallmentListAdapter.OnTotalPriceOfCheckedInstallmentsChangedListener() {
            @Override
            public void onTotalPriceOfCheckedInstallmentsChanged(float totalPrice) {
                mPricePerItem = totalPrice - mProduct.getTotalPaid();
                showPrice();
            }
        });
        installmentAdapter.setInstallments(mProduct.getInstalmentList(), mProduct.getTotalPaid());
        setList(R.id.instalmentList, installmentAdapter);

        mPlusMinusView.setOnQuantityChangedListener(new PlusMinusView.OnQuantityChangedListener() {
            @Override
            public void onQuantityRequested(int quantity) {
                mQuantity = quantity;
                showPrice();
            }
        });

        mAddToBasket.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAddPressed();
            }
        });

        onChoiceChanged();
    }

    private void setList(int id, RecyclerView.Adapter adapter) {
        RecyclerView recyclerView = (RecyclerView) findViewById(id);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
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

    /**
     * The child or the option changed: finds what of it is in the basket already and the stock left for it.
     */
    private void onChoiceChanged() {
        String optionId = mOption == null ? null : mOption.getId();
        mBasketItem = null;
        int inBasket = 0;
        for (BasketItem item : mProduct.getBasketList()) {
            if (mChild != null && mChild.getId().equals(item.getStudentId()) && TextUtils.equals(optionId, item.getSelectedOptionId())) {
                mBasketItem = item;
            } else if (mOption == null || TextUtils.equals(optionId, item.getSelectedOptionId())) {
                inBasket += item.getQuantityInCart();
            }
        }
        mStockLeft = (mOption == null ? mProduct.getStock() : mOption.getStock()) - inBasket;

        Integer limitPerChild = mProduct.getLimitPerChild() == 0 ? null : mProduct.getLimitPerChild();
        if (mProduct.isStockEnabled()) {
            mPlusMinusView.setLimit(limitPerChild, Math.max(mStockLeft, 0));
        } else {
            mPlusMinusView.setLimit(limitPerChild == null ? -1 : limitPerChild);
        }
        mQuantity = mBasketItem == null ? 1 : mBasketItem.getQuantityInCart();
        mPlusMinusView.setQuantity(mQuantity);

        boolean joinWaitingList = isOutOfStock() && mProduct.isWaitingList();
        mAddToBasket.setText(joinWaitingList ? R.string.joinTheWaitingList : R.string.addToBasket);
        mPlusMinusView.setVisibility(joinWaitingList ? View.GONE : View.VISIBLE);
        showPrice();
    }

    private boolean isOutOfStock() {
        return mProduct.isStockEnabled() && mStockLeft <= 0;
    }

    private void showPrice() {
        mPrice.setText(ActivityUtils.getFormattedPrice(mPricePerItem * mQuantity));
    }

    private void onAddPressed() {
        if (mChild == null) {
            ToastUtils.makeText(R.string.chooseWhoItIsFor);
        } else if (mOption == null && !mProduct.getOptionValueList().isEmpty()) {
            ToastUtils.makeText(R.string.chooseAnOption);
        } else if (isOutOfStock() && mProduct.isWaitingList()) {
            mAddToBasket.setEnabled(false);
            ProductsInteractor.addToWaitingList(mProduct.getId(), mChild.getId(), mOption == null ? null : mOption.getId());
        } else if (isOutOfStock()) {
            ToastUtils.makeText(R.string.outOfStock);
        } else if (!mProduct.getInstalmentList().isEmpty() && (mPricePerItem <= 0 || mPricePerItem > mProduct.getPrice() - mProduct.getTotalPaid())) {
            ToastUtils.makeText(getString(R.string.theAmountMustBeMoreThanNothingAndAtMostS, ActivityUtils.getFormattedPrice(mProduct.getPrice() - mProduct.getTotalPaid())));
        } else {
            mAddToBasket.setEnabled(false);
            BasketInteractor.setProductQuantityInBasket(mQuantity, mProduct.getId(), mBasketItem, mChild.getId(),
                    mOption == null ? null : mOption.getId(), mPricePerItem, getLoggingName());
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

    public void onEventMainThread(ProductsInteractor.AddToWaitingListSuccess event) {
        ToastUtils.makeText(R.string.youAreOnTheWaitingList);
        finish();
    }

    public void onEventMainThread(ProductsInteractor.AddToWaitingListErrorEvent event) {
        mAddToBasket.setEnabled(true);
    }
}
