/*
 * Lets the user pay for a checkout either with a card saved on the account or with a newly entered
 * card, and sends the chosen one to the hosting CheckoutActivity. onCreateView wires two mutually
 * exclusive option checkboxes, expiry spinners that default to next month, and the new-card form.
 * onStart either moves straight to the review step when the activity already holds an order id, or
 * asks PaymentInteractor for the saved cards. Results come back as EventBus events handled on the
 * main thread; they fill SavedCardAdapter, or move on to review once a payment succeeds. The host
 * must be CheckoutActivity, since every hand-off casts getActivity() to it.
 */
package uk.co.garnolia.garnolia.ui.payments.checkout;

import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import de.greenrobot.event.EventBus;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import uk.co.garnolia.garnolia.R;
import uk.co.garnolia.garnolia.data.api.bodys.payments.PaymentConsentAndGiftAid;
import uk.co.garnolia.garnolia.data.api.bodys.payments.PaymentsSavedCardResponse;
import uk.co.garnolia.garnolia.interactors.server.PaymentInteractor;
import uk.co.garnolia.garnolia.ui.common.LoggingFragment;
import uk.co.garnolia.garnolia.utils.ActivityUtils;
import uk.co.garnolia.garnolia.utils.BundleUtils;
import uk.co.garnolia.garnolia.utils.Log;
import uk.co.garnolia.garnolia.utils.ToastUtils;
import uk.co.garnolia.garnolia.utils.animation.AnimationUtils;
import uk.co.garnolia.garnolia.view.LinearListView;

public class CheckoutPaymentVisaFragment extends LoggingFragment
{
    private CheckBox mSavedCardCheckBox;
    private View mSavedCardContainer;
    private View mNoSavedCardsContainer;
    private View mNoSavedCardsProgressBar;
    private CheckBox mNewCardCheckBox;
    private View mNewCardContainer;
    private Spinner mMonth;
    private Spinner mYear;
    /**
     * Read from the fragment arguments in onCreateView and passed unchanged with both saved-card
     * and new-card payments.
     */
    private PaymentConsentAndGiftAid mConsentAndGiftAid;

    /**
     * Feeds the saved-card list; it is created in onCreateView, so it is already set when the
     * fetch events arrive after onStart.
     */
    private SavedCardAdapter mAdapter;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        final View toReturn = inflater.inflate(R.layout.fragment_payments_checkout_card, container, false);

        final View mSavedCardCheckBoxContainer = toReturn.findViewById(R.id.savedCardCheckBoxContainer);
        mSavedCardCheckBox = (CheckBox)toReturn.findViewById(R.id.savedCardCheckBox);
        mSavedCardContainer = toReturn.findViewById(R.id.savedCardContainer);
        final LinearListView mSavedCardsListView = (LinearListView)toReturn.findViewById(R.id.listviewSavedCards);

        final View mNewCardCheckBoxContainer = toReturn.findViewById(R.id.newCardCheckBoxContainer);
        mNoSavedCardsContainer = toReturn.findViewById(R.id.noSavedCardsContainer);
        mNoSavedCardsProgressBar = toReturn.findViewById(R.id.noSavedCardsProgressBar);
        mNewCardCheckBox = (CheckBox)toReturn.findViewById(R.id.newCardCheckBox);
        mNewCardContainer = toReturn.findViewById(R.id.newCardContainer);
        mMonth = (Spinner)toReturn.findViewById(R.id.month);
        mYear = (Spinner)toReturn.findViewById(R.id.year);
        final View payWithNewCard = toReturn.findViewById(R.id.payWithNewCard);

        final EditText pan = (EditText)toReturn.findViewById(R.id.pan);
        final EditText cv2 = (EditText)toReturn.findViewById(R.id.cv2);
        final CheckBox saveCard = (CheckBox)toReturn.findViewById(R.id.saveCard);
        final EditText cardName = (EditText)toReturn.findViewById(R.id.cardName);

        // Setup the month spinner
        final String[] months =
        {
            "01",
            "02",
            "03",
            "04",
            "05",
            "06",
            "07",
            "08",
            "09",
            "10",
            "11",
            "12"
        };
        final ArrayAdapter<String> monthAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, months);
        monthAdapter.setDropDownViewResource(R.layout.view_spinner_black);
        mMonth.setAdapter(monthAdapter);
        // Selects the month after the current one: getMonth() is 0-based, so adding 1 gives the
        // spinner index of the next month, e.g. in March getMonth() is 2 and index 3 shows "04";
        // in December index 12 would be past the end, so it wraps to 0 ("01").
        int month = new Date().getMonth() + 1;
        if (month == 12)
        {
            month = 0;
        }
        mMonth.setSelection(month);

        // Setup the year spinner: this year and the ten after it
        final int[] yearIntArray = new int[11];
        // Eleven entries, e.g. in 2030 the list runs from 2030 to 2040; the int copy is kept so
        // the default year below can be matched by value.
        for (int i = 0; i < yearIntArray.length; i++)
        {
            yearIntArray[i] = new Date().getYear() + 1900 + i;
        }
        final String[] yearStringArray = new String[yearIntArray.length];
        for (int i = 0; i < yearIntArray.length; i++)
        {
            yearStringArray[i] = String.valueOf(yearIntArray[i]);
        }
        final ArrayAdapter<String> yearAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, yearStringArray);
        yearAdapter.setDropDownViewResource(R.layout.view_spinner_black);
        mYear.setAdapter(yearAdapter);
        // Date.getYear() counts years from 1900
        int yearInt = new Date().getYear() + 1900;
        if (month == 0) // For if the month is December, the year should be incremented as when the drop down list opens, January will already be selected
        {
            yearInt = yearInt + 1;
        }
        // Picks the position whose value equals yearInt; in a December of 2030 that is index 1
        // (2031). There is no break, but the values are distinct, so at most one position matches.
        for (int i = 0; i < yearIntArray.length; i++)
        {
            if (yearInt == yearIntArray[i])
            {
                mYear.setSelection(i);
            }
        }

        // Saved card is the default option, so its container starts visible.
        mSavedCardCheckBox.setChecked(true);
        mSavedCardContainer.setVisibility(View.VISIBLE);
        // Tapping anywhere on the row forwards to the checkbox, so the same listener logic runs as
        // for a direct tap.
        mSavedCardCheckBoxContainer.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mSavedCardCheckBox.performClick();
            }
        });
        // Keeps exactly one option checked: checking saved shows its list, hides the new-card form
        // and unchecks the other; unchecking it while new card is also unchecked re-checks it at
        // once, so tapping the active option changes nothing.
        mSavedCardCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                if (isChecked)
                {
                    AnimationUtils.animateToAppeared(mSavedCardContainer, null);
                    AnimationUtils.animateToDisappeared(mNewCardContainer, null);
                    // This fires the new-card listener with false; saved is already checked by
                    // then, so that listener does not bounce it back.
                    mNewCardCheckBox.setChecked(false);
                }
                else if (!mNewCardCheckBox.isChecked())
                {
                    mSavedCardCheckBox.setChecked(true);
                }
            }
        });

        mNewCardCheckBoxContainer.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mNewCardCheckBox.performClick();
            }
        });
        // Mirror of the saved-card listener with the roles swapped.
        mNewCardCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                if (isChecked)
                {
                    AnimationUtils.animateToAppeared(mNewCardContainer, null);
                    AnimationUtils.animateToDisappeared(mSavedCardContainer, null);
                    mSavedCardCheckBox.setChecked(false);
                }
                else if (!mSavedCardCheckBox.isChecked())
                {
                    mNewCardCheckBox.setChecked(true);
                }
            }
        });

        mConsentAndGiftAid = BundleUtils.getConsentAndGiftAidFromBundle(getArguments());

        // Checks only lengths before handing off: cv2 must be 3 or 4 characters and the card
        // number exactly 16, so a 15-character number stops here with a toast. Month and year are
        // sent as the spinner strings, such as "04" and "2031".
        payWithNewCard.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View view)
            {
                if (cv2.getText().toString().length() < 3 || cv2.getText().toString().length() > 4)
                {
                    ToastUtils.makeText(R.string.cv2IsTheThreeDigitNumberPrintedInTheSignatureSpaceOnTheBackOfTheCard, Toast.LENGTH_LONG);
                    return;
                }

                if (pan.getText().toString().length() != 16)
                {
                    ToastUtils.makeText(R.string.cardNumberMustBe16Digits, Toast.LENGTH_LONG);
                    return;
                }

                ((CheckoutActivity)getActivity()).processNewCard(pan.getText().toString(), cv2.getText().toString(), saveCard.isChecked(), cardName.getText().toString(), mMonth.getSelectedItem().toString(), mYear.getSelectedItem().toString(), mConsentAndGiftAid);
            }
        });

        // Runs on either toggle, checking or unchecking, and moves focus to the card name field
        // with the keyboard shown.
        saveCard.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked)
            {
                cardName.requestFocus();
                ActivityUtils.showKeyboard(getActivity());
            }
        });

        mAdapter = new SavedCardAdapter();
        mSavedCardsListView.setAdapter(mAdapter);

        return toReturn;
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Registered only between onStart and onStop, so the handlers below receive events only
        // while the fragment is started.
        EventBus.getDefault().register(this);
        // When the activity already holds an order id, the fragment forwards to the review step at
        // once. Otherwise it requests the saved cards, whose result arrives as one of the fetch
        // events below.
        final String orderId = ((CheckoutActivity)getActivity()).getOrderId();
        if (orderId != null)
        {
            ((CheckoutActivity)getActivity()).navigateToReview(orderId);
        }
        else
        {
            PaymentInteractor.fetchPaymentCards();
        }
    }

    @Override
    public void onStop()
    {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    public void onEventMainThread(final PaymentInteractor.FetchPaymentCardSuccessEvent event)
    {
        // The no-saved-cards panel is hidden only when at least one card came back, so an empty
        // list leaves it showing; the progress bar is hidden either way.
        mAdapter.setSavedCards(event.getSavedCards());
        if (event.getSavedCards().size() > 0)
        {
            mNoSavedCardsContainer.setVisibility(View.GONE);
        }
        mNoSavedCardsProgressBar.setVisibility(View.GONE);
    }

    /**
     * On failure only the progress bar is hidden, leaving the no-saved-cards panel in place.
     */
    public void onEventMainThread(final PaymentInteractor.FetchPaymentCardErrorEvent event)
    {
        mNoSavedCardsProgressBar.setVisibility(View.GONE);
    }

    /**
     * Both payment paths end the same way, moving to review with the id of the order carried by
     * the event.
     */
    public void onEventMainThread(final PaymentInteractor.PayWithSavedCardSuccessEvent event)
    {
        ((CheckoutActivity)getActivity()).navigateToReview(event.getOrder().getId());
    }

    public void onEventMainThread(final PaymentInteractor.PayWithNewCardSuccessEvent event)
    {
        ((CheckoutActivity)getActivity()).navigateToReview(event.getOrder().getId());
    }

    /**
     * Holds the fetched saved cards and builds one row per card, each with its own cv2 field and
     * pay button.
     */
    private class SavedCardAdapter extends BaseAdapter
    {
        /**
         * A synchronized list; setSavedCards also locks it, so clear and addAll happen as one step
         * against other access that takes the same lock.
         */
        final List<PaymentsSavedCardResponse> mSavedCards = Collections.synchronizedList(new ArrayList<PaymentsSavedCardResponse>());

        public void setSavedCards(final List<PaymentsSavedCardResponse> cards)
        {
            synchronized (mSavedCards)
            {
                mSavedCards.clear();
                mSavedCards.addAll(cards);
            }
            // The change notice is posted to mHandler to run later rather than being called inline
            // after the list is replaced.
            mHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    SavedCardAdapter.this.notifyDataSetChanged();
                }
            });
        }

        @Override
        public int getCount()
        {
            return mSavedCards.size();
        }

        @Override
        public Object getItem(final int position)
        {
            // Returns null for a position past the end instead of throwing; getView then leaves
            // that row's fields unfilled and without a pay listener.
            return mSavedCards.size() > position ? mSavedCards.get(position) : null;
        }

        @Override
        public long getItemId(final int position)
        {
            // Every row reports id 0, so ids cannot tell cards apart.
            return 0;
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent)
        {
            // A fresh row is inflated on every call and convertView is ignored, so the pay
            // listener below always captures this row's own cv2 field and card.
            final View toReturn = LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_savedcard, parent, false);

            final TextView cardName = (TextView)toReturn.findViewById(R.id.cardName);
            final TextView cardNumber = (TextView)toReturn.findViewById(R.id.cardNumber);
            final TextView cardExpiry = (TextView)toReturn.findViewById(R.id.cardExpirey);
            final EditText cv2 = (EditText)toReturn.findViewById(R.id.cv2);
            // The cast throws ClassCastException unless the cv2 field's direct parent in
            // listitem_savedcard is a TextInputLayout.
            final TextInputLayout cv2E = (TextInputLayout)cv2.getParent();
            final View pay = toReturn.findViewById(R.id.pay);

            final PaymentsSavedCardResponse savedCard = (PaymentsSavedCardResponse)getItem(position);
            if (savedCard != null)
            {
                cardName.setText(savedCard.getCard().getCardNickname());
                cardNumber.setText(savedCard.getCard().getMaskedPan());
                try
                {
                    final String date = savedCard.getCard().getExpiryDate().getDate();
                    // Expects text such as "2031-04-30 00:00:00.000000", where the six zeros are
                    // literal, and displays it as "04-2031". If parsing fails, the error is logged
                    // and the raw string is shown instead.
                    final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss'.000000'");
                    final Date dateToFormat = sdf.parse(date);
                    final SimpleDateFormat toDisplay = new SimpleDateFormat("MM-yyyy");
                    cardExpiry.setText(toDisplay.format(dateToFormat));
                }
                catch (final Exception e)
                {
                    Log.e(e);
                    cardExpiry.setText(savedCard.getCard().getExpiryDate().getDate());
                }
                pay.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(final View v)
                    {
                        // cv2 must parse as an int and be 3 or 4 characters long: "12a" fails the
                        // parse and "12" fails the length check. Both cases show the same toast
                        // and flag the field through its layout.
                        final String cv2Content = cv2.getText().toString();
                        try
                        {
                            Integer.parseInt(cv2Content);
                        }
                        catch (final NumberFormatException pE)
                        {
                            cv2E.setError("");
                            ToastUtils.makeText(v.getContext().getResources().getString(R.string.cv2IsTheThreeDigitNumberPrintedInTheSignatureSpaceOnTheBackOfTheCard), Toast.LENGTH_LONG);
                            return;
                        }

                        if (cv2Content.length() < 3 || cv2Content.length() > 4)
                        {
                            ToastUtils.makeText(v.getContext().getResources().getString(R.string.cv2IsTheThreeDigitNumberPrintedInTheSignatureSpaceOnTheBackOfTheCard), Toast.LENGTH_LONG);
                            cv2E.setError("");
                            return;
                        }

                        ((CheckoutActivity)getActivity()).processSavedCard(savedCard, cv2Content, mConsentAndGiftAid);
                    }
                });
            }

            return toReturn;
        }
    }
}
