/*
 * Base row view that shows a product's name, category icon, school icon, due date, event dates and
 * a low-stock warning. Both constructors call init, which inflates the layout and looks up the
 * views that the protected setters then show or hide. fill passes each product field to its
 * setter. Each setter hides its container when the value is missing (null, -1 or 0) and fills it
 * otherwise. Subclasses override init to inflate a different layout and setQuantityLeft to add
 * behaviour, so those overrides run from these constructors.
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

import java.text.DateFormat;
import java.util.Date;

import uk.co.garnolia.garnolia.R;
import uk.co.garnolia.garnolia.data.orm.models.payments.Product;
import uk.co.garnolia.garnolia.ui.payments.common.utils.PaymentCategories;
import uk.co.garnolia.garnolia.ui.payments.results.MoreInformationDialog;

public class ProductLikeItemView extends LinearLayout {

    /**
     * Bound in init, or in a subclass's override of it; the setters assume they are non-null.
     */
    protected ImageView mProductIcon;
    protected ImageView mSchoolIcon;
    protected TextView mOnlyXLeft;
    protected TextView mPaymentName;
    protected TextView mDueBy;
    protected View mDueByContainer;
    protected View mPaymentNameContainer;
    protected View mProductIconContainer;
    protected TextView mEventDate;
    protected View mEventDateByContainer;
    /**
     * Title and description feed the information dialog opened from the product icon; both stay
     * null until fill.
     */
    protected String mTitle;
    protected String mProductDescription;

    public ProductLikeItemView(Context context) {
        super(context);
        init();
    }

    public ProductLikeItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    protected void init() {
        setOrientation(HORIZONTAL);
        LayoutInflater.from(getContext()).inflate(R.layout.view_payments_item_product_like, this, true);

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

        // Tapping the icon before fill, or for a product missing either text, does nothing.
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
    }

    public void fill(Product product) {
        this.mTitle = product.getName();
        this.mProductDescription = product.getDescription();
        setTitle(mTitle);
        setCategoryIcon(product.getCategoryId());
        setDueBy(product.getDueDateLong());
        setSchoolIcon(product.getSchoolBitmap());
        setQuantityLeft(product);
        setEventDate(product.getEventStartDateLong(), product.getEventEndDateLong());
    }

    /**
     * A null title hides the whole name container rather than showing empty text.
     */
    protected void setTitle(String title) {
        if (title == null) {
            mPaymentNameContainer.setVisibility(GONE);
        } else {
            mPaymentNameContainer.setVisibility(VISIBLE);
            mPaymentName.setText(title);
        }
    }

    /**
     * -1 marks no category and hides the icon container; any other id is mapped to a drawable by
     * PaymentCategories.
     */
    protected void setCategoryIcon(int categoryId) {
        if (categoryId == -1) {
            mProductIconContainer.setVisibility(GONE);
        } else {
            mProductIconContainer.setVisibility(VISIBLE);
            mProductIcon.setImageResource(PaymentCategories.getImageResource(categoryId));
        }
    }

    /**
     * Takes milliseconds since the epoch, with 0 meaning no due date; the date is shown in the
     * device's default locale with short date and time styles.
     */
    protected void setDueBy(long dueDate) {
        if (dueDate == 0) {
            mDueByContainer.setVisibility(GONE);
        } else {
            mDueByContainer.setVisibility(VISIBLE);
            mDueBy.setText(DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(new Date(dueDate)));
        }
    }

    /**
     * The start decides visibility, so start 0 hides the row even when an end is set. With both
     * set the text is "start - end"; with only a start, just the start.
     */
    protected void setEventDate(long eventDateStart, long eventDateEnd) {
        if (eventDateStart == 0) {
            mEventDateByContainer.setVisibility(GONE);
        } else {
            mEventDateByContainer.setVisibility(VISIBLE);
            String startDate = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(new Date(eventDateStart));
            if (eventDateEnd != 0) {
                String endDate = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(new Date(eventDateEnd));
                mEventDate.setText(startDate + " - " + endDate);
            } else {
                mEventDate.setText(startDate);
            }
        }
    }

    /**
     * A null bitmap hides the school icon instead of leaving an empty image.
     */
    protected void setSchoolIcon(Bitmap schoolIcon) {
        if (schoolIcon == null) {
            mSchoolIcon.setVisibility(GONE);
        } else {
            mSchoolIcon.setVisibility(VISIBLE);
            mSchoolIcon.setImageBitmap(schoolIcon);
        }
    }

    /**
     * Shows the warning only when remaining stock, stock minus cart quantity, is from 1 to 4.
     * Stock 5 with 2 in the cart shows 3, while stock 5 with none in the cart, or stock 2 with 2
     * in the cart, hides it.
     */
    protected void setQuantityLeft(Product product) {
        if (product.isStockEnabled()) {
            int stockLeft = product.getStock() - product.getQuantityInCart();
            if (stockLeft > 0 && stockLeft < 5 ) {
                mOnlyXLeft.setVisibility(VISIBLE);
                mOnlyXLeft.setText(String.format(getResources().getString(R.string.onlySLeft), stockLeft));
            } else {
                mOnlyXLeft.setVisibility(GONE);
            }
        } else {
            mOnlyXLeft.setVisibility(GONE);
        }
    }

}
