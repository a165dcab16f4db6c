/*
 * Shows the basket as a priced summary list before payment, lets the user pick card, PayPal or
 * PayCash, and collects parental consent and gift aid choices. On start it registers with EventBus
 * and requests basket products and payment methods; the two success events fill the list, show or
 * hide the consent, gift aid and method-selection areas, and enable or grey out each method row.
 * View changes from those events are posted through mHandler. The proceed button checks consent,
 * builds a PaymentConsentAndGiftAid and hands it to the hosting CheckoutActivity, whose route
 * depends on a zero total or the checked method.
 */
package uk.co.garnolia.garnolia.ui.payments.checkout;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import uk.co.garnolia.garnolia.R;
import uk.co.garnolia.garnolia.data.api.bodys.payments.PaymentConsentAndGiftAid;
import uk.co.garnolia.garnolia.data.api.bodys.payments.PaymentMethodResponse;
import uk.co.garnolia.garnolia.data.orm.models.payments.BasketItem;
import uk.co.garnolia.garnolia.data.orm.models.payments.Product;
import uk.co.garnolia.garnolia.interactors.local.BasketQueryInteractor;
import uk.co.garnolia.garnolia.interactors.server.PaymentInteractor;
import uk.co.garnolia.garnolia.ui.common.LoggingFragment;
import uk.co.garnolia.garnolia.ui.common.activity.SinglePaneDialogActivity;
import uk.co.garnolia.garnolia.ui.payments.common.adapter.SummaryAdapter;
import uk.co.garnolia.garnolia.utils.BundleUtils;
import uk.co.garnolia.garnolia.utils.StringUtils;
import uk.co.garnolia.garnolia.utils.ToastUtils;
import uk.co.garnolia.garnolia.utils.animation.AnimationUtils;
import uk.co.garnolia.garnolia.utils.animation.BlankAnimationListener;
import uk.co.garnolia.garnolia.view.MaterialDesignButton;

/**
 * A fragment which displays a summary of a user's basket before they go to payment.
 */
public class CheckoutSummaryFragment extends LoggingFragment {

    /**
     * These ids are compared with PaymentMethodResponse.getId() through mViewHolderHashMap. This
     * one is not a key of that map, so a response with this id changes no row.
     */
    public static final String PAYMENT_PAYPOINT = "BARCODES";
    public static final String PAYMENT_CARD = "PAYPOINT_CARD";
    public static final String PAYMENT_PAYCASH = "PAYPOINT_PAYCASH";
    public static final String PAYMENT_PAYPAL = "PAYPAL_EXPRESS";


    /**
     * Request code for the gift aid dialog activity, matched again in onActivityResult.
     */
    public static final int REQUEST_CODE_GIFTAID = 0;
    /**
     * Static, so the flag is shared by every instance of this fragment. While true,
     * PaymentMethodCheckChange ignores the check changes it causes itself.
     */
    private static boolean ignoreCheckChangedListener = false;
    ListView mListView;
    CheckBox mGiftAid;
    CheckBox mParentalConsent;
    CheckBox mVisaCheckbox;
    CheckBox mPayPalCheckbox;
    CheckBox mPayCashCheckbox;
    MaterialDesignButton mProceedToPayment;
    View mSelectPaymentMethodContainer;
    View mParentalConsentAndGiftAidContainer;
    View mParentalConsentContainer;
    View mGiftAidContainer;
    /**
     * Set only when a payment checkbox with an installed PaymentMethodCheckChange becomes checked.
     */
    String mSelectedPaymentMethodId;
    /**
     * Maps the three selectable method ids to their row views, so server responses can be applied
     * to the matching row.
     */
    HashMap<String, PaymentViewHolder> mViewHolderHashMap;
    SummaryAdapter mSummaryAdapter;
    ViewGroup mVisaContainer;
    ViewGroup mPayPalContainer;
    ViewGroup mPayCashContainer;
    private View mPayPointAndPayCashContainer;
    private ImageView mExpandContractIcon;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        ViewGroup toReturn = (ViewGroup) inflater.inflate(R.layout.fragment_payments_checkout_summary, container, false);

        mListView           = (ListView)toReturn.findViewById(R.id.listView);
        mParentalConsentAndGiftAidContainer             = toReturn.findViewById(R.id.parentalPermissionAndGiftAidContainer);
        mParentalConsentContainer                       = toReturn.findViewById(R.id.parentalPermissionContainer);
        mGiftAidContainer                               = toReturn.findViewById(R.id.giftAidContainer);
        mParentalConsent    = (CheckBox)toReturn.findViewById(R.id.parentalPermissionCheckbox);
        mGiftAid            = (CheckBox)toReturn.findViewById(R.id.giftAidCheckbox);

        mSelectPaymentMethodContainer = toReturn.findViewById(R.id.selectPaymentMethodContainer);

        mVisaContainer      =(ViewGroup)toReturn.findViewById(R.id.visaContainer);
        ImageView mVisaImageView          = (ImageView) toReturn.findViewById(R.id.visaContainerImageView);
        mVisaCheckbox       = (CheckBox)toReturn.findViewById(R.id.visaContainerCheckBox);
        TextView  mVisaTextView           = (TextView)toReturn.findViewById(R.id.visaContainerTextView);

        mPayPalContainer    =(ViewGroup)toReturn.findViewById(R.id.paypalContainer);
        ImageView mPayPalImageView        = (ImageView) toReturn.findViewById(R.id.paypalImageView);
        mPayPalCheckbox     =(CheckBox)toReturn.findViewById(R.id.paypalCheckBox);
        TextView  mPayPalTextView         = (TextView)toReturn.findViewById(R.id.paypalTextView);

        mPayCashContainer   = (ViewGroup)toReturn.findViewById(R.id.payCashContainer);
        ImageView mPayCashImageView       = (ImageView) toReturn.findViewById(R.id.payCashImageView);
        mPayCashCheckbox    = (CheckBox)toReturn.findViewById(R.id.payCashCheckBox);
        final TextView  mPayCashTextView  = (TextView)toReturn.findViewById(R.id.payCashTextView);

        View mOtherPaymentsContainer                    = toReturn.findViewById(R.id.otherPaymentCheckBoxContainer);
        mExpandContractIcon                             = (ImageView)toReturn.findViewById(R.id.expandContractIcon);
        mPayPointAndPayCashContainer                    = toReturn.findViewById(R.id.payPointAndPayCashContainer);

        mProceedToPayment   = (MaterialDesignButton)toReturn.findViewById(R.id.proceedToPayment);

        // The text views are kept in the holders so an unavailability reason can be shown under
        // each logo later.
        PaymentViewHolder visaViewHolder = new PaymentViewHolder(mVisaContainer, mVisaTextView,mVisaImageView, mVisaCheckbox);
        PaymentViewHolder payPalViewHolder = new PaymentViewHolder(mPayPalContainer, mPayPalTextView, mPayPalImageView,mPayPalCheckbox);
        PaymentViewHolder payCashViewHolder = new PaymentViewHolder(mPayCashContainer, mPayCashTextView,mPayCashImageView, mPayCashCheckbox);
        mViewHolderHashMap = new HashMap<>();
        mViewHolderHashMap.put(PAYMENT_CARD, visaViewHolder);
        mViewHolderHashMap.put(PAYMENT_PAYPAL, payPalViewHolder);
        mViewHolderHashMap.put(PAYMENT_PAYCASH, payCashViewHolder);

        // The adapter receives the same handler that this fragment uses to post its view updates.
        mSummaryAdapter = new SummaryAdapter(getActivity(), mHandler);
        mListView.setAdapter(mSummaryAdapter);

        mOtherPaymentsContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Even multiples of 180 degrees mean the extra methods are collapsed. For example,
                // rotation 0 expands and turns to 180; at 180, 180/180 % 2 is 1, so it collapses
                // and turns to 360; at 360 the result is 0 again, so it expands.
                if(mExpandContractIcon.getRotation() == 0 || mExpandContractIcon.getRotation()/180f % 2 == 0) {
                    AnimationUtils.animateToAppeared(mPayPointAndPayCashContainer, new BlankAnimationListener() {
                        @Override
                        public void onAnimationEnd() {
                            //invalidate...
                            mPayCashTextView.setText(mPayCashTextView.getText());
                        }
                    });
                } else {
                    AnimationUtils.animateToDisappeared(mPayPointAndPayCashContainer, new BlankAnimationListener() {
                        @Override
                        public void onAnimationEnd() {
                            // Once PayCash is hidden, card is checked again so that a hidden
                            // option is not left as the visible choice.
                            mVisaCheckbox.setChecked(true);
                        }
                    });
                }
                // The rotation always moves forward by 180 from the current angle, which keeps the
                // parity test above in step with the panel state.
                AnimationUtils.animateRotate(
                        mExpandContractIcon,
                        getResources().getInteger(android.R.integer.config_shortAnimTime),
                        (int) mExpandContractIcon.getRotation(),
                        (int) mExpandContractIcon.getRotation() + 180,
                        null);
            }
        });

        BasketQueryInteractor.queryForProductsWithBasketItems();

        mGiftAid.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The isResumed check stops the dialog opening when the box becomes checked while
                // the fragment is not resumed, for example during view state restoration.
                if (isChecked && isResumed()) {
                    Intent newIntent = new Intent(getActivity(), SinglePaneDialogActivity.class);
                    newIntent.setAction(GiftAidDetailsDialogFragment.class.getCanonicalName());
                    startActivityForResult(newIntent, REQUEST_CODE_GIFTAID);
                }
            }
        });

        mProceedToPayment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Consent is demanded only when both the outer and inner consent containers are
                // visible, which onListReady does only if some product requires consent.
                if ((mParentalConsentAndGiftAidContainer.getVisibility() == View.VISIBLE &&
                        mParentalConsentContainer.getVisibility() == View.VISIBLE &&
                        !mParentalConsent.isChecked())) {
                    ToastUtils.makeText(getResources().getString(R.string.basketContainsItemsWhichRequireParentalConsentEitherGiveParentalConsentOrRemoveTheseItemsFromYourBasket), Toast.LENGTH_LONG);
                } else {
                    PaymentConsentAndGiftAid consentAndGiftAid;
                    if (mGiftAid.isChecked()) {
                        GiftAidDetailsDialogFragment.SaveableGiftAid giftAid = GiftAidDetailsDialogFragment.SaveableGiftAid.loadFromSharedPreferences(getContext());
                        String token = "";
                        // The method id falls through card, then PayPal, then PayCash, so PayCash
                        // is sent even when no box is checked.
                        consentAndGiftAid = new PaymentConsentAndGiftAid(token, mVisaCheckbox.isChecked() ? PAYMENT_CARD
                                : mPayPalCheckbox.isChecked() ? PAYMENT_PAYPAL : PAYMENT_PAYCASH, true, giftAid);
                    } else {
                        consentAndGiftAid = new PaymentConsentAndGiftAid(true);
                    }
                    // A GONE selection area means the basket total was zero (see the basket
                    // event), so that route wins over any checked box. If no box is checked and
                    // the total is non-zero, nothing happens.
                    if (mSelectPaymentMethodContainer.getVisibility() == View.GONE) {
                        ((CheckoutActivity)getActivity()).payForZeroValue(consentAndGiftAid);
                    } else if (mVisaCheckbox.isChecked()) {
                        ((CheckoutActivity)getActivity()).navigateToPayByCard(BundleUtils.addPaymentConsentAndGiftAidToBundle(new Bundle(), consentAndGiftAid));
                    } else if (mPayPalCheckbox.isChecked()) {
                        ((CheckoutActivity)getActivity()).payByPayPal(consentAndGiftAid);
                    } else if (mPayCashCheckbox.isChecked()) {
                        ((CheckoutActivity)getActivity()).payByPayCash(consentAndGiftAid);
                    }
                }
            }
        });

        // The stored index is written by onSaveInstanceState. A value matching none of the three
        // constants leaves every box unchecked. These setChecked calls run before any
        // PaymentMethodCheckChange is installed, so they do not uncheck the other boxes.
        if(savedInstanceState != null) {
            int index = BundleUtils.getIntFromBundle(savedInstanceState);
            if(index == CheckoutActivity.PAYMENT_TYPE_VISA) {
                mVisaCheckbox.setChecked(true);
            } else if(index == CheckoutActivity.PAYMENT_TYPE_PAYPAL) {
                mPayPalCheckbox.setChecked(true);
            } else if(index == CheckoutActivity.PAYMENT_TYPE_PAYCASH) {
                mPayCashCheckbox.setChecked(true);
            }
            // Restores the expanded panel with the icon at 180 degrees, so the next tap takes the
            // collapse branch.
            if(BundleUtils.getBooleanFromBundle(savedInstanceState)) {
                mPayPointAndPayCashContainer.setVisibility(View.VISIBLE);
                mExpandContractIcon.setRotation(180f);
            }
        } else {
            // On a fresh start, card is the default selection.
            mVisaCheckbox.setChecked(true);
        }
        mVisaImageView.setImageResource(R.drawable.logo_visa);
        mPayPalImageView.setImageResource(R.drawable.logo_paypal);
        mPayCashImageView.setImageResource(R.drawable.logo_paycash);

        return toReturn;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(mVisaCheckbox != null && mPayCashCheckbox != null && mPayCashCheckbox != null) {
            // The saved index is card, else PayPal, else PayCash, else 3 when nothing is checked.
            // onCreateView reads it back.
            BundleUtils.addIntToBundle(outState, (mVisaCheckbox.isChecked()) ? CheckoutActivity.PAYMENT_TYPE_VISA : (mPayPalCheckbox.isChecked()) ? CheckoutActivity.PAYMENT_TYPE_PAYPAL : (mPayCashCheckbox.isChecked()) ? CheckoutActivity.PAYMENT_TYPE_PAYCASH : 3);
        }
        if(mPayPointAndPayCashContainer != null) {
            // Saves whether the extra methods panel is expanded, restored together with the icon
            // rotation.
            BundleUtils.addBooleanToBundle(outState, mPayPointAndPayCashContainer.getVisibility() == View.VISIBLE ? true : false);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_CODE_GIFTAID) {
            // Any result other than OK, including a cancel, unchecks gift aid. That unchecked
            // change does not reopen the dialog, because the listener acts only on checked.
            if (resultCode != Activity.RESULT_OK) {
                mGiftAid.setChecked(false);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering here and unregistering in onStop means events arrive only while the fragment
        // is started. The queries are issued again after registering, so every return to the
        // foreground refreshes basket and methods.
        EventBus.getDefault().register(this);

        BasketQueryInteractor.queryForProductsWithBasketItems();
        PaymentInteractor.fetchPaymentMethods();
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * EventBus picks this handler by its name and parameter type. Its default mode runs it on the
     * posting thread, which is why the view work below is posted through mHandler.
     */
    public void onEvent(PaymentInteractor.FetchPaymentMethodsSuccessEvent event) {
        onPaymentMethodsReturned(event.getPaymentMethods());
    }

    /**
     * Builds one summary row per basket item of every product. Each row's price is unit price
     * times quantity, for example 2.50 × 3 = 7.5, added to the running total.
     */
    public void onEvent(BasketQueryInteractor.QueryForProductsWithBasketItemsSuccessEvent event) {
        final List<SummaryAdapter.SummaryItem> summaryItems = new ArrayList<>();
        boolean showGiftAid = false;
        boolean showParentalConsent = false;
        float totalPrice = 0;
        for(Product product : event.getProductItems()) {
            for(BasketItem basketItem : product.getBasketList()) {
                SummaryAdapter.SummaryItem summaryItem = new SummaryAdapter.SummaryItem();
                summaryItem.setQuantity(basketItem.getQuantityInCart());
                summaryItem.setLabel(basketItem.getBasketDescription(product.getName()));
                summaryItem.setGiftAid(product.isGiftAid());
                summaryItem.setParentalPermission(product.isConsentRequired());
                summaryItem.setCategory(product.getCategoryId());
                if (product.getSchoolBitmap() != null) {
                    summaryItem.setSchoolIcon(product.getSchoolBitmap());
                }
                float price = basketItem.getPriceEach() * basketItem.getQuantityInCart();
                totalPrice += price;
                summaryItem.setPrice(price);

                // Either flag turns true if any single product needs gift aid or consent, and no
                // later item resets it.
                if (product.isGiftAid()) {
                    showGiftAid = true;
                }
                if (product.isConsentRequired()) {
                    showParentalConsent = true;
                }
                summaryItems.add(summaryItem);
            }
        }

        // An exact float comparison: true for an empty basket or for items whose prices are all
        // zero.
        final boolean zeroPrice = totalPrice == 0;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // A zero total relabels the button and hides method selection, which makes the
                // proceed button call payForZeroValue.
                if (zeroPrice) {
                    mProceedToPayment.setText(getResources().getString(R.string.checkout));
                    mSelectPaymentMethodContainer.setVisibility(View.GONE);
                } else {
                    mSelectPaymentMethodContainer.setVisibility(View.VISIBLE);
                }
            }
        });
        onListReady(summaryItems, showGiftAid, showParentalConsent);
    }

    /**
     * Each response is matched to a row by id, and ids without a holder are skipped. Available
     * methods get a row click handler and the mutual-exclusion listener. Unavailable methods are
     * dimmed, unchecked, disabled and given a grey background.
     */
    private void onPaymentMethodsReturned(ArrayList<PaymentMethodResponse> responses) {
        for(final PaymentMethodResponse paymentMethod : responses) {
            final PaymentViewHolder holder = mViewHolderHashMap.get(paymentMethod.getId());
            if(holder != null) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(paymentMethod.isAvailable()) {
                            holder.container.setOnClickListener(new PerformCheckBoxClickListener(holder.checkbox));
                            holder.checkbox.setOnCheckedChangeListener(new PaymentMethodCheckChange(holder.checkbox, paymentMethod.getId()));
                            holder.textView.setVisibility(View.GONE);
                        } else {
                            holder.imageView.setAlpha(0.5f);
                            holder.checkbox.setAlpha(0.5f);
                            // Unchecking happens before the box is disabled. If the default card
                            // method is unavailable, no method stays checked.
                            holder.checkbox.setChecked(false);
                            holder.checkbox.setEnabled(false);
                            holder.container.setBackgroundResource(R.color.grey_light);

                            // A reason is shown only when it is not blank, and it is parsed as
                            // HTML.
                            if (StringUtils.isBlank(paymentMethod.getReason())) {
                                holder.textView.setVisibility(View.GONE);
                            } else {
                                holder.textView.setVisibility(View.VISIBLE);
                                holder.textView.setText(Html.fromHtml(paymentMethod.getReason()));
                            }
                        }
                    }
                });
            }
        }
    }

    private void onListReady(List<SummaryAdapter.SummaryItem> summaryItems, boolean showGiftAid,
                             boolean showParentalConsent) {
        // Final copies let the posted Runnable read the parameters.
        final List<SummaryAdapter.SummaryItem> finalSummaryItems = summaryItems;
        final boolean finalShowGiftAid = showGiftAid;
        final boolean finalShowParentalConsent = showParentalConsent;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mSummaryAdapter.setSummaryItems(finalSummaryItems);
                mSummaryAdapter.notifyDataSetChanged();

                // Neither flag hides the whole consent and gift aid area. Otherwise each inner
                // part is shown or hidden by its own flag and the outer area is shown.
                if(!finalShowGiftAid && !finalShowParentalConsent) {
                    mParentalConsentAndGiftAidContainer.setVisibility(View.GONE);
                } else {
                    if (!finalShowGiftAid) {
                        mGiftAidContainer.setVisibility(View.GONE);
                    } else {
                        mGiftAidContainer.setVisibility(View.VISIBLE);
                    }
                    if (!finalShowParentalConsent) {
                        mParentalConsentContainer.setVisibility(View.GONE);
                    } else {
                        mParentalConsentContainer.setVisibility(View.VISIBLE);
                    }
                    mParentalConsentAndGiftAidContainer.setVisibility(View.VISIBLE);
                }
            }
        });
    }


    /**
     * Changed payment method checkbox state.
     */
    private class PaymentMethodCheckChange implements CompoundButton.OnCheckedChangeListener {

        /**
         * The checkbox this listener is attached to, compared by identity with the three fields of
         * the fragment to decide which boxes to uncheck.
         */
        private CheckBox mCheckBox;
        private String mPaymentMethodId;

        public PaymentMethodCheckChange(CheckBox checkBox, String paymentMethodId) {
            mCheckBox = checkBox;
            mPaymentMethodId = paymentMethodId;
        }

        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            // The guard stops re-entry. For example, with card checked, tapping PayPal sets the
            // flag, records PAYPAL_EXPRESS, and unchecks card; card's own listener sees the flag
            // and does nothing; the flag is then cleared.
            if (!ignoreCheckChangedListener) {
                ignoreCheckChangedListener = true;
                if (isChecked) {
                    mSelectedPaymentMethodId = mPaymentMethodId;
                    if (mVisaCheckbox != mCheckBox) {
                        mVisaCheckbox.setChecked(false);
                    }

                    if (mPayPalCheckbox != mCheckBox) {
                        mPayPalCheckbox.setChecked(false);
                    }

                    if (mPayCashCheckbox != mCheckBox) {
                        mPayCashCheckbox.setChecked(false);
                    }
                } else {
                    // A user uncheck of the selected box is reversed, so tapping the current
                    // method keeps it selected.
                    compoundButton.setChecked(true);
                }

                ignoreCheckChangedListener = false;
            }
        }
    }

    /**
     * Groups one payment row's container, reason text, logo and checkbox so
     * onPaymentMethodsReturned can update the row as a unit.
     */
    private static class PaymentViewHolder {
        private CheckBox checkbox;
        private TextView textView;
        private View container;
        private ImageView imageView;

        public PaymentViewHolder(View container, TextView textView, ImageView imageView, CheckBox checkBox) {
            this.container = container;
            this.textView = textView;
            this.checkbox = checkBox;
            this.imageView = imageView;
        }
    }

    /**
     * Forwards a tap on a method row to its checkbox.
     */
    private static class PerformCheckBoxClickListener implements View.OnClickListener {

        private CheckBox mCheckBox;
        public PerformCheckBoxClickListener(CheckBox checkBox) {
            mCheckBox = checkBox;
        }

        @Override
        public void onClick(View view) {
            // Clicking only an unchecked box means tapping the selected row never toggles it off.
            // performClick toggles the box and fires its check listener.
            if(!mCheckBox.isChecked()) {
                mCheckBox.performClick();
            }
        }
    }
}
