/*
 * Shows one product's outstanding balance as a row. fill copies the product's school image,
 * category icon, name, child list, formatted current balance and basket count into child views
 * that init inflates once. Tapping the category icon opens a dialog that repeats the balance text.
 * Tapping the pay button hands the row's screen position, its size and the product last stored by
 * fill to the listener set through setAddPressListener.
 */
package uk.co.garnolia.garnolia.ui.payments.common.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import uk.co.garnolia.garnolia.R;
import uk.co.garnolia.garnolia.data.orm.models.payments.Product;
import uk.co.garnolia.garnolia.ui.payments.common.utils.PaymentCategories;
import uk.co.garnolia.garnolia.ui.payments.results.MoreInformationDialog;
import uk.co.garnolia.garnolia.utils.ActivityUtils;

public class BalanceItemView extends LinearLayout {

    private ImageView mProductIcon;
    private ImageView mSchoolIcon;
    private View mProductIconContainer;
    private View mAlreadyInBasketContainer;
    private TextView mAlreadyInBasketText;
    private TextView mPaymentName;
    private TextView mForStudent;
    private TextView mBalance;
    /**
     * Receives pay button presses. The click handler calls it without a null check, so it has to
     * be set before the button can be pressed.
     */
    private ProductItemView.OnAddPressListenable mOnAddPressListener;
    private Product mProduct;

    public BalanceItemView(Context context) {
        super(context);
        init();
    }

    public BalanceItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BalanceItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Every constructor runs this. It inflates the row layout into this view (attach true) and
     * caches the child views, so each lookup happens once per instance.
     */
    protected void init() {
        setOrientation(HORIZONTAL);
        LayoutInflater.from(getContext()).inflate(R.layout.view_payments_item_balance, this, true);
        mProductIconContainer = findViewById(R.id.productIconContainer);
        mProductIcon = (ImageView)findViewById(R.id.productIcon);
        mSchoolIcon = (ImageView)findViewById(R.id.schoolIcon);
        // Kept only as a local, because the pay button is not used again after its listener is
        // attached.
        View mPayButton = findViewById(R.id.payButton);
        mAlreadyInBasketContainer = findViewById(R.id.alreadyInBasketContainer);
        mAlreadyInBasketText = (TextView)findViewById(R.id.alreadyInBasketText);
        mPaymentName = (TextView)findViewById(R.id.paymentName);
        mForStudent = (TextView)findViewById(R.id.forStudent);
        mBalance = (TextView)findViewById(R.id.balance);

        mProductIcon.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View view) {
                // The dialog body is the balance text currently on screen, so it shows whatever
                // the last fill wrote.
                MoreInformationDialog dialog = new MoreInformationDialog(getContext(), getResources().getString(R.string.balance), mBalance.getText().toString());
                dialog.showDialog();
            }
        });

        mPayButton.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View view) {
                // getLocationOnScreen fills this with the row's absolute left and top in pixels.
                // The listener gets them along with the row's width and height.
                int[] xy = new int[2];
                getLocationOnScreen(xy);
                mOnAddPressListener.onAddPressed(xy, getWidth(), getHeight(), mProduct);
            }
        });
    }

    public void fill(Product product) {
        // Stored first because showAmountInBasket and the pay handler read mProduct rather than
        // the argument.
        mProduct = product;

        setSchoolIcon(product.getSchoolBitmap());
        setCategoryIcon(product.getCategoryId());
        mPaymentName.setText(mProduct.getName());
        mForStudent.setText(product.getChildListString());
        mBalance.setText(ActivityUtils.getFormattedPrice(product.getCurrentBalance()));

        showAmountInBasket();
    }

    /**
     * A null bitmap sets the school icon to GONE, so it takes no space instead of leaving an empty
     * gap.
     */
    protected void setSchoolIcon(Bitmap bitmap) {
        if (bitmap == null) {
            mSchoolIcon.setVisibility(GONE);
        } else {
            mSchoolIcon.setVisibility(VISIBLE);
            mSchoolIcon.setImageBitmap(bitmap);
        }
    }


    /**
     * A category id of -1 hides the whole icon container. Any other id is mapped to a drawable
     * through PaymentCategories.
     */
    protected void setCategoryIcon(int categoryId) {
        if (categoryId == -1) {
            mProductIconContainer.setVisibility(GONE);
        }
        else {
            mProductIconContainer.setVisibility(VISIBLE);
            mProductIcon.setImageResource(PaymentCategories.getImageResource(categoryId));
        }
    }

    /**
     * The badge shows only for a positive count. For example, 2 in the cart formats the sInBasket
     * string with 2, while zero or a negative count hides it.
     */
    private void showAmountInBasket() {
        int inBasket = mProduct.getQuantityInCart();
        if (inBasket > 0) {
            mAlreadyInBasketContainer.setVisibility(VISIBLE);
            mAlreadyInBasketText.setText(String.format(getResources().getString(R.string.sInBasket), inBasket));
        } else {
            mAlreadyInBasketContainer.setVisibility(GONE);
        }
    }

    /**
     * Replaces any earlier listener, so only the latest one receives presses.
     */
    public void setAddPressListener(ProductItemView.OnAddPressListenable listener) {
        mOnAddPressListener = listener;
    }
}
