/*
 * Lets the user edit the reminder settings of the balance linked to the product in the arguments:
 * a minimum balance and one notification frequency. On start it registers on the default EventBus
 * and queries the locally stored frequency settings. When the result event arrives, the screen
 * fills the amount field, builds one radio row per frequency option and arms the update button.
 * The price watcher and the radio callback keep two fields current, and a click reads them, checks
 * the amount against the organisation minimum and sends a new settings object to the server. A
 * success event for the same balance shows a toast.
 */
package uk.co.garnolia.garnolia.ui.payments.balances;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import uk.co.garnolia.garnolia.R;
import uk.co.garnolia.garnolia.data.orm.models.payments.BalanceFrequency;
import uk.co.garnolia.garnolia.data.orm.models.payments.Product;
import uk.co.garnolia.garnolia.interactors.local.BalanceQueryInteractor;
import uk.co.garnolia.garnolia.interactors.server.BalanceInteractor;
import uk.co.garnolia.garnolia.ui.common.LoggingFragment;
import uk.co.garnolia.garnolia.utils.ActivityUtils;
import uk.co.garnolia.garnolia.utils.BundleUtils;
import uk.co.garnolia.garnolia.utils.PriceTextWatcher;
import uk.co.garnolia.garnolia.utils.ToastUtils;

public class TopUpChildReminderFragment extends LoggingFragment {

    EditText mMinimumBalance;
    LinearLayout mNotificationFrequencyList;
    View mUpdateReminderFrequency;

    private Product product;

    /**
     * Written only by the price watcher's listener and the frequency callback, and read when the
     * update button is clicked.
     */
    private float minimumBalance;
    private int selectedFrequency;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View toReturn = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_topup_reminder, container, false);

        mMinimumBalance = (EditText) toReturn.findViewById(R.id.minimumBalance);
        mNotificationFrequencyList = (LinearLayout) toReturn.findViewById(R.id.notificationFrequencyList);
        mUpdateReminderFrequency = toReturn.findViewById(R.id.updateFrequency);

        // Float.MAX_VALUE is passed as the watcher's second argument. The listener below stores
        // each price it reports, so the field follows the text box rather than being parsed at
        // click time.
        PriceTextWatcher minimumTextWatcher = new PriceTextWatcher(mMinimumBalance, Float.MAX_VALUE);
        mMinimumBalance.addTextChangedListener(minimumTextWatcher);
        minimumTextWatcher.setPriceChangeListener(new PriceTextWatcher.OnPriceChangedListener() {
            @Override
            public void onPriceChanged(float price) {
                minimumBalance = price;
            }
        });

        product = BundleUtils.getProductFromBundle(getArguments());

        return toReturn;
    }

    @Override
    public void onStart() {
        super.onStart();

        EventBus.getDefault().register(this);
        // Registration comes first so that the query's QueryForBalanceFrequencyByIdEvent cannot
        // miss this fragment. Every onStart repeats the query and rebuilds the form.
        BalanceQueryInteractor.queryForBalanceFrequency(product.getLinkedToBalance());
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);

        super.onStop();
    }

    public void onEventMainThread(BalanceInteractor.SetBalanceFrequencySuccessEvent event) {
        // Only successes for this fragment's balance show the toast; other balances' events on the
        // shared bus are skipped.
        if (event.getBalanceId().equals(product.getLinkedToBalance())) {
            ToastUtils.makeText(R.string.reminderFrequencyUpdated, Toast.LENGTH_LONG);
        }
    }

    public void onEventMainThread(BalanceQueryInteractor.QueryForBalanceFrequencyByIdEvent event) {
        if (event.getBalanceId().equals(product.getLinkedToBalance())) {
            setBalanceReminderFrequency(event.getFrequency());
        }
    }

    private void setBalanceReminderFrequency(final BalanceFrequency frequency) {

        // A null result changes nothing: no radios are built and the update button gets no click
        // listener.
        if (frequency != null) {
            // Each query result rebuilds the radio rows, so old rows are removed first. Otherwise
            // a second onStart would append a duplicate set.
            mNotificationFrequencyList.removeAllViews();

            // setText notifies the TextWatcher attached in onCreateView, which is the path by
            // which the loaded minimum can reach minimumBalance before any user edit.
            mMinimumBalance.setText(ActivityUtils.getFormattedPrice(frequency.getMinimumBalance()));

            mUpdateReminderFrequency.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The comparison is strict, so a value equal to the organisation minimum
                    // passes. For example, with an organisation minimum of 5.00, an entry of 4.50
                    // shows the error and sends nothing, while 5.00 goes through.
                    float orgMinimumBalance = frequency.getOrganisationMinimumBalance();

                    if (minimumBalance < orgMinimumBalance) {

                        String error = getResources().getString(R.string.mustBeHigherThanS);
                        error = String.format(error, ActivityUtils.getFormattedPrice(orgMinimumBalance));

                        mMinimumBalance.setError(error);
                        return;
                    }

                    mMinimumBalance.setError(null);

                    // The new object is built from the loaded settings and has the amount, chosen
                    // frequency and product set before it is sent. The listener captures the
                    // frequency from the latest query result.
                    BalanceFrequency newFrequency = new BalanceFrequency(frequency);
                    newFrequency.setMinimumBalance(minimumBalance);
                    newFrequency.setFrequency(selectedFrequency);
                    newFrequency.setProduct(product);

                    BalanceInteractor.setBalanceFrequency(newFrequency);
                }
            });

            initUpdateFrequency(
                    mNotificationFrequencyList,
                    frequency.getFrequency(),
                    frequency.getFrequencyOptions(),
                    new OnFrequencySelectedListener() {
                        @Override
                        public void onFrequencySelected(int frequency) {
                            selectedFrequency = frequency;
                        }
                    });
        }
    }

    /**
     * Inflates one radio row per option into frequencyList, in array order. The option whose id
     * matches selectedFrequency starts checked, and each user choice is reported through listener
     * by option id.
     */
    private static void initUpdateFrequency(LinearLayout frequencyList, int selectedFrequency, BalanceFrequency.BalanceFrequencyItem[] options, final OnFrequencySelectedListener listener) {
        final List<RadioButton> radios = new ArrayList<>();

        for (int i = 0; i < options.length; i++) {

            String frequency = options[i].getName();

            View radioContainer = LayoutInflater.from(frequencyList.getContext()).inflate(R.layout.view_radio_button, frequencyList, false);
            radioContainer.findViewById(R.id.textView2).setVisibility(View.GONE);

            TextView textView = (TextView) radioContainer.findViewById(R.id.textView);
            final RadioButton radioButton = (RadioButton) radioContainer.findViewById(R.id.radio);
            textView.setText(frequency);

            radios.add(radioButton);

            // The change listener is attached only further down, so checking here fires nothing.
            // The listener is therefore called directly, giving selectedFrequency the stored
            // value. If no id matches, selectedFrequency keeps whatever it held before.
            if (options[i].getId() == selectedFrequency) {
                radioButton.setChecked(true);

                listener.onFrequencySelected(options[i].getId());
            }

            // Copied into a final local so the anonymous listener below reports this row's id.
            final int frequencyOptionId = options[i].getId();

            radioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    // Unchecking the other radios fires this callback again with false, and those
                    // calls do nothing here.
                    if (b) {
                        // The radios sit in separate containers, so uncheck the others by hand
                        for (RadioButton radioButton : radios) {
                            if (radioButton != compoundButton) {
                                radioButton.setChecked(false);
                            }
                        }

                        listener.onFrequencySelected(frequencyOptionId);
                    }
                }
            });

            // Makes the whole row a tap target by forwarding the click to its radio, which then
            // runs the checked-change logic above.
            radioContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    radioButton.performClick();
                }
            });

            frequencyList.addView(radioContainer);
        }
    }

    /**
     * Callback through which initUpdateFrequency reports the chosen option id without needing
     * access to the fragment's fields.
     */
    private interface OnFrequencySelectedListener {
        public void onFrequencySelected(int selectedId);
    }
}
