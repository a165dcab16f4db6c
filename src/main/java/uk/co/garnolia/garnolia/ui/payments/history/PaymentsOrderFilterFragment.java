/*
 * Shows three checkbox rows for paid, unpaid and expired orders under an order-status heading, and
 * reports the state of all three boxes to a listener whenever any one of them changes.
 * onCreateView wraps each included row in a FilterItemView, labels it, and attaches one shared
 * checked-change listener to all three rows. That listener rereads every box on each change, so
 * the callback always gets the complete state rather than just the box that changed. The receiver
 * is set with setOrderFilterListener and is checked at event time, so it can be set before or
 * after the view exists; while none is set, changes are dropped.
 */
package uk.co.garnolia.garnolia.ui.payments.history;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import uk.co.garnolia.garnolia.R;
import uk.co.garnolia.garnolia.ui.common.LoggingFragment;

public class PaymentsOrderFilterFragment extends LoggingFragment {

    /**
     * Receives the current state of all three boxes, always in the order paid, unpaid, expired.
     */
    public interface OrderFilterListenable {
        void onOrderFiltersChanged(boolean paid, boolean unpaid, boolean expired);
    }

    private OrderFilterListenable mListener;
    private FilterItemView paid;
    private FilterItemView unpaid;
    private FilterItemView expired;

    /**
     * All three rows share this listener, which ignores which button fired; e.g. unticking unpaid
     * while paid is ticked reports (true, false, current expired state).
     */
    CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            if (mListener != null) {
                mListener.onOrderFiltersChanged(paid.isChecked(), unpaid.isChecked(), expired.isChecked());
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View toReturn = inflater.inflate(R.layout.fragment_payments_order_filter, container, false);
        // Each row is its own included layout with the same inner ids, so every FilterItemView
        // searches only inside its own root.
        paid = new FilterItemView(toReturn.findViewById(R.id.paid));
        unpaid = new FilterItemView(toReturn.findViewById(R.id.unpaid));
        expired = new FilterItemView(toReturn.findViewById(R.id.expired));
        ((TextView) toReturn.findViewById(R.id.orderStatus).findViewById(R.id.textView)).setText(getResources().getText(R.string.orderStatus));
        paid.setText(getResources().getString(R.string.paid));
        unpaid.setText(getResources().getString(R.string.unpaid));
        expired.setText(getResources().getString(R.string.expired));
        paid.setOnCheckedChangeListener(checkedChangeListener);
        unpaid.setOnCheckedChangeListener(checkedChangeListener);
        expired.setOnCheckedChangeListener(checkedChangeListener);
        return toReturn;
    }

    public void setOrderFilterListener(OrderFilterListenable mListener) {
        this.mListener = mListener;
    }

    /**
     * Wraps one row: a label, a checkbox and a container whose whole area acts as the tap target.
     */
    public class FilterItemView {
        private TextView textView;
        private CheckBox checkBox;
        private View mCheckboxContainer;

        public FilterItemView(View view) {
            textView = (TextView) view.findViewById(R.id.textView);
            checkBox = (CheckBox) view.findViewById(R.id.checkBox);
            mCheckboxContainer = view.findViewById(R.id.checkboxContainer);
            // A tap anywhere in the container is forwarded as a click on the checkbox, which
            // toggles it and so fires the shared checked-change listener.
            mCheckboxContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    checkBox.performClick();
                }
            });
        }

        public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener checkedChangeListener) {
            checkBox.setOnCheckedChangeListener(checkedChangeListener);
        }

        public boolean isChecked() {
            return checkBox.isChecked();
        }

        public void setText(String text) {
            textView.setText(text);
        }
    }
}
