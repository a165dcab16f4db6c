/*
 * Binds a basket entry to a row whose quantity box and delete control both send a new quantity
 * through BasketInteractor. Each edit locks the input until a success or error event arrives over
 * the default EventBus, which the view joins only while attached to a window. On error the box is
 * reset to the item's stored quantity, with the text watcher detached so that the reset itself is
 * not sent. A fresh QuantityTextWatcher is built on every fill, so a reused row never compares
 * against the previous item's quantity.
 */
package uk.co.garnolia.garnolia.ui.payments.common.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import uk.co.garnolia.garnolia.R;
import uk.co.garnolia.garnolia.data.orm.models.payments.BasketItem;
import uk.co.garnolia.garnolia.interactors.server.BasketInteractor;
import uk.co.garnolia.garnolia.utils.ActivityUtils;
import uk.co.garnolia.garnolia.utils.Log;

/**
 * Item view for an item in the basket fragment. A basket item can have quantity of > 1, has a price
 * and is linked to a particular product. An editable number box indicates the quantity the item should
 * have in the basket. Attempting to alter this quantity will communicate with the server to change
 * the quantity, and as such the view will alter its state as a result. When server communication is
 * initiated, the view becomes disabled and faded, and when the server returns the result is
 * re-enabled. In the case that the server could not alter the quantity the previous quantity is
 * shown again.
 */
public class BasketItemView extends LinearLayout {

    private TextView mName;
    private TextView mPrice;
    private EditText mQuantity;
    private View mDelete;
    private QuantityTextWatcher mTextWatcher;
    /**
     * Package-visible and replaced on each fill. The delete dialog, the watcher and the error
     * handler all read it.
     */
    BasketItem mBasketItem;

    public BasketItemView(Context context) {
        super(context);
        init();
    }

    public BasketItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        LayoutInflater.from(getContext()).inflate(R.layout.view_payments_item_basket, this, true);
        mDelete = findViewById(R.id.delete);
        mName = (TextView)findViewById(R.id.name);
        mPrice = (TextView)findViewById(R.id.price);
        mQuantity = (EditText)findViewById(R.id.quantity);

        // Clicks on the deleteCatcher area are forwarded to the delete view, so both open the same
        // confirmation dialog.
        findViewById(R.id.deleteCatcher).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                mDelete.performClick();
            }
        });

        mDelete.setOnClickListener(new OnClickListener(){

            @Override
            public void onClick(View view) {

                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setMessage(getResources().getString(R.string.removeBasketItem));
                builder.setPositiveButton(getResources().getString(R.string.remove), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        // Removing an item means sending a quantity of 0. The whole row stays at
                        // half opacity until the next fill sets it back to 1.0, because the
                        // success handler only restores the quantity box.
                        setAlpha(0.5f);
                        mDelete.setEnabled(false);
                        setQuantity(mBasketItem, 0);
                        dialog.cancel();
                    }
                })
                        .setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

                builder.show();
            }
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registering lets the onEventMainThread methods below receive basket events on the main
        // thread. Unregistering on detach stops rows that are off screen from reacting.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        EventBus.getDefault().unregister(this);
        super.onDetachedFromWindow();
    }

    public void fill(BasketItem basketItem) {
        // Resets everything a previous item or a pending delete may have changed: row opacity, the
        // delete button and the text colour.
        setAlpha(1.0f);
        mDelete.setEnabled(true);
        mBasketItem = basketItem;
        mQuantity.setTextColor(getResources().getColor(R.color.black));
        // The old watcher is removed before setText, so filling the box does not count as a user
        // edit and send a request.
        if (mTextWatcher != null) {
            mQuantity.removeTextChangedListener(mTextWatcher);
        }
        // The watcher is seeded with the item's quantity, so it sends only when the typed value
        // differs. For example, with the item at 3, typing 3 again sends nothing.
        mTextWatcher = new QuantityTextWatcher(basketItem.getQuantityInCart());
        mQuantity.setText(String.valueOf(basketItem.getQuantityInCart()));
        mQuantity.addTextChangedListener(mTextWatcher);
        mName.setText(basketItem.getBasketDescription(null));
        mPrice.setText(ActivityUtils.getFormattedPrice(basketItem.getPriceEach()));
    }

    private void setQuantity(BasketItem basketItem, int quantity) {
        // Input is locked before the request starts and is unlocked only by one of the two event
        // handlers.
        setInputDisabled();
        BasketInteractor.setProductQuantityInBasket(quantity, basketItem.getProductId(), basketItem,
                basketItem.getStudentId(), basketItem.getSelectedOptionId(), basketItem.getPriceEach(), "BasketItemViewTrackableId");
    }

    private void setInputDisabled() {
        mQuantity.setTextColor(getResources().getColor(R.color.grey_dark));
        mQuantity.setAlpha(0.5f);
        mQuantity.setEnabled(false);
        mDelete.setEnabled(false);
    }

    private void setInputEnabled() {
        mQuantity.setTextColor(getResources().getColor(R.color.black));
        mQuantity.setAlpha(1.0f);
        mQuantity.setEnabled(true);
        mDelete.setEnabled(true);
    }

    /**
     * Every attached BasketItemView is registered, so each one re-enables on any success event,
     * not only the row whose request finished.
     */
    public void onEventMainThread(BasketInteractor.SetProductQuantityInBasketSuccessEvent event) {
        setInputEnabled();
    }

    /**
     * Rolls the box back to mBasketItem's quantity. The watcher is detached around setText, and
     * its previousQuantity is reset, so the rollback is not sent and is not treated as a change
     * later.
     */
    public void onEventMainThread(BasketInteractor.SetProductQuantityInBasketErrorEvent event) {
        setInputEnabled();
        mQuantity.removeTextChangedListener(mTextWatcher);
        mTextWatcher.previousQuantity = mBasketItem.getQuantityInCart();
        mQuantity.setText(String.valueOf(mBasketItem.getQuantityInCart()));
        mQuantity.addTextChangedListener(mTextWatcher);
    }

    /**
     * Sends a quantity request each time the typed number differs from the last number it sent or
     * was seeded with.
     */
    private class QuantityTextWatcher implements TextWatcher {
        int previousQuantity = 0;

        public QuantityTextWatcher(int initialQuantity) {
            previousQuantity = initialQuantity;
        }

        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        public void afterTextChanged(Editable editable) {
            try {
                // Empty text sends nothing and keeps previousQuantity, for example while the user
                // clears the box to retype.
                if (editable.length() != 0) {
                    int quantity = Integer.parseInt(editable.toString());
                    if (quantity != previousQuantity) {
                        // Updated before the call, so typing the same number again is ignored.
                        previousQuantity = quantity;
                        setQuantity(mBasketItem, quantity);
                    }
                }
            } catch (NumberFormatException e){
                Log.e(e);
                // Non-digits are stripped, so "4x" becomes "4". Replacing the text re-enters
                // afterTextChanged with the cleaned value, which then parses normally.
                String brokenString = editable.toString().replaceAll("[^\\d]","");
                if (brokenString.equals(editable.toString())) {
                    // only digits, too many for a quantity: show the quantity asked for before
                    brokenString = String.valueOf(previousQuantity);
                }
                editable.replace(0, editable.toString().length(), brokenString);
            }
        }
    }

}
