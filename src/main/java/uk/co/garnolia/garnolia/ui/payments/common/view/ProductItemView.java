/*
 * Shows one purchasable product as a horizontal row and turns its stock, expiry and basket state
 * into the label and enabled state of an add button. The inherited constructor runs the overridden
 * init, which inflates this row's own layout and binds the base class's views plus the extra
 * price, paid, installments and basket views. fill copies a Product into every view. Its
 * overridden setQuantityLeft first lets the base class set the low-stock label, then decides the
 * button. Pressing the button reports the row's screen position and size, with the product, to the
 * listener registered through setAddPressListener.
 */
package uk.co.garnolia.garnolia.ui.payments.common.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Date;

import uk.co.garnolia.garnolia.R;
import uk.co.garnolia.garnolia.data.orm.models.payments.Product;
import uk.co.garnolia.garnolia.ui.payments.results.MoreInformationDialog;
import uk.co.garnolia.garnolia.utils.ActivityUtils;
import uk.co.garnolia.garnolia.view.MaterialDesignButton;

public class ProductItemView extends ProductLikeItemView {

    /**
     * Its text and enabled state are set only by setQuantityLeft, and its clicks go to
     * mOnAddPressListener.
     */
    private MaterialDesignButton mAddRemoveView;
    private OnAddPressListenable mOnAddPressListener;
    /**
     * Product last passed to fill; the add click handler and showAmountInBasket both read it, so
     * fill must run before either.
     */
    private Product mProduct;
    private TextView mForStudent;
    private TextView mPrice;
    public void setAddPressListener(OnAddPressListenable onAddRemovePressListener) {
        mOnAddPressListener = onAddRemovePressListener;
    }

    public interface OnAddPressListenable {
        /**
         * Receives the row's on-screen x and y in position[0] and position[1], the row's width and
         * height in pixels, and the product shown.
         */
        void onAddPressed(int[] position, int viewWidth, int viewHeight, Product product);
    }

    private TextView mAlreadyInBasketText;
    private View mPaidContainer;
    private TextView mPaid;
    private View mInstallmentsAvailable;

    public ProductItemView(Context context) {
        super(context);
    }

    /**
     * Runs from the base constructor before this class's constructor body, so these fields must
     * keep having no initializers, or Java would reset them after super returns. It does not call
     * super.init, so only this row's layout is inflated and every inherited view is looked up
     * again here.
     */
    protected void init() {
        setOrientation(HORIZONTAL);
        LayoutInflater.from(getContext()).inflate(R.layout.view_payments_item_product, this, true);

        mAddRemoveView = (MaterialDesignButton) findViewById(R.id.addRemoveView);

        mProductIconContainer = findViewById(R.id.productIconContainer);
        mProductIcon = (ImageView) findViewById(R.id.productIcon);
        mSchoolIcon = (ImageView) findViewById(R.id.schoolIcon);

        mOnlyXLeft = (TextView) findViewById(R.id.onlyXLeft);

        mPaymentNameContainer = findViewById(R.id.paymentNameContainer);
        mPaymentName = (TextView) findViewById(R.id.paymentName);

        mDueByContainer = findViewById(R.id.paymentDueByContainer);
        mDueBy = (TextView) findViewById(R.id.paymentDueBy);

        mEventDateByContainer = findViewById(R.id.eventDateByContainer);
        mEventDate = (TextView) findViewById(R.id.eventDate);

        mForStudent = (TextView) findViewById(R.id.forStudent);

        mPrice = (TextView) findViewById(R.id.price);
        mPaidContainer = findViewById(R.id.paidContainer);
        mPaid = (TextView) findViewById(R.id.paid);

        mInstallmentsAvailable = findViewById(R.id.installmentsAvailable);
        mAlreadyInBasketText = (TextView) findViewById(R.id.alreadyInBasketText);

        // The base handler is never attached because base init is skipped, so it is repeated here;
        // no dialog opens until fill has set both title and description non-null.
        mProductIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mTitle == null || mProductDescription == null) {
                    return;
                }
                MoreInformationDialog dialog = new MoreInformationDialog(getContext(), mTitle, mProductDescription);
                dialog.showDialog();
            }
        });
        mAddRemoveView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Measures the whole row, not the button, and needs setAddPressListener to have
                // been called before any click.
                int[] pos = new int[2];
                getLocationOnScreen(pos);
                mOnAddPressListener.onAddPressed(pos, getWidth(), getHeight() , mProduct);
            }
        });
    }

    /**
     * Beyond the base fill, also sets the child list, paid amount, installment badge, price and
     * basket count; mProduct is stored first because showAmountInBasket reads it.
     */
    public void fill(Product product) {
        boolean hasInstallments;
        this.mProduct = product;
        mTitle = product.getName();
        mProductDescription = product.getDescription();
        mForStudent.setText(product.getChildListString());
        setCategoryIcon(product.getCategoryId());
        setTitle(mTitle);
        setDueBy(product.getDueDateLong());
        setEventDate(product.getEventStartDateLong(), product.getEventEndDateLong());
        setPricePaid(product.getTotalPaid());
        // Any positive installment count shows the badge: 3 shows it and 0 hides it.
        hasInstallments = product.getInstallmentCount() > 0;
        setSchoolIcon(product.getSchoolBitmap());
        mInstallmentsAvailable.setVisibility(hasInstallments ? VISIBLE : GONE);
        mPrice.setText(ActivityUtils.getFormattedPrice(product.getPrice()));
        setQuantityLeft(product);
        showAmountInBasket();
    }

    /**
     * The paid row appears only for a positive amount; 0 or a negative value hides it.
     */
    public void setPricePaid(float pricePaid) {
        if (pricePaid > 0) {
            mPaidContainer.setVisibility(VISIBLE);
            mPaid.setText(ActivityUtils.getFormattedPrice(pricePaid));
        } else {
            mPaidContainer.setVisibility(GONE);
        }
    }

    /**
     * Fills the sInBasket format with the cart quantity, so 2 in the cart passes 2; zero or less
     * hides the text.
     */
    private void showAmountInBasket() {
        int amountInCart = mProduct.getQuantityInCart();
        if (amountInCart > 0) {
            mAlreadyInBasketText.setVisibility(VISIBLE);
            mAlreadyInBasketText.setText(String.format(getResources().getString(R.string.sInBasket), amountInCart));
        } else {
            mAlreadyInBasketText.setVisibility(View.GONE);
        }

    }

    /**
     * After the base low-stock label, picks one of three button states: disabled as expired,
     * disabled as out of stock, or enabled as add.
     */
    protected void setQuantityLeft(Product product) {
        super.setQuantityLeft(product);

        // Check to see if the product has expired.
        long now = new Date().getTime();
        boolean isExpired = false;
        // Expiry applies only to products with nothing paid yet, and a date of 0 counts as unset
        // and never expires; an unpaid product whose purchase window ended yesterday is disabled
        // even with stock left.
        if (product.getTotalPaid() == 0) {
            if (product.getPurchaseWindowEndDateLong() > 0 && product.getPurchaseWindowEndDateLong() < now) {
                isExpired = true;
            }
            if (product.getLatestDueDateLong() > 0 && product.getLatestDueDateLong() < now) {
                isExpired = true;
            }
        }
        if (isExpired) {
            mAddRemoveView.setText(getResources().getString(R.string.expired));
            mAddRemoveView.setEnabled(false);
        } else {
            int stockLeft = product.getStock() - product.getQuantityInCart();
            // A per-child limit of 0 means no limit; with limit 2 and 2 in the cart the limit is
            // reached.
            boolean atChildLimit = (product.getLimitPerChild() == 0) ? false : product.getQuantityInCart() >= product.getLimitPerChild();
            // Running out and the child limit block adding only when stock tracking is on: stock 3
            // with 3 in the cart gives stockLeft 0, yet a waiting-list product still offers add.
            if (product.isStockEnabled() && (stockLeft <= 0 || atChildLimit)) {
                if (product.isWaitingList()) {
                    mAddRemoveView.setText(getResources().getString(R.string.add));
                    mAddRemoveView.setEnabled(true);
                } else {
                    mAddRemoveView.setText(getResources().getString(R.string.outOfStock));
                    mAddRemoveView.setEnabled(false);
                }
            } else {
                mAddRemoveView.setText(getResources().getString(R.string.add));
                mAddRemoveView.setEnabled(true);
            }
        }
    }
}
