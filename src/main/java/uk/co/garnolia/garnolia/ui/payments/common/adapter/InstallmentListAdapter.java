/*
 * Lists payment instalments in order and lets the user tick a run of them from the first one up to
 * a chosen one. setInstallments works out from the amount already paid which instalments are fully
 * paid, locks those rows and ticks through the first unpaid one. Ticking a row sets the end of the
 * ticked run, reports the summed price of every ticked instalment to the listener, and refreshes
 * all rows. Rows bind their checked and enabled state from the two stored indexes.
 */
package uk.co.garnolia.garnolia.ui.payments.common.adapter;

import android.support.annotation.MainThread;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import uk.co.garnolia.garnolia.R;
import uk.co.garnolia.garnolia.data.orm.models.payments.Instalment;
import uk.co.garnolia.garnolia.utils.ActivityUtils;
import uk.co.garnolia.garnolia.view.ManualSetCheckBox;

public class InstallmentListAdapter extends RecyclerView.Adapter<InstallmentListAdapter.InstallmentViewHolder>{

    List<Instalment> mInstallments = Collections.synchronizedList(new ArrayList<Instalment>());
    OnTotalPriceOfCheckedInstallmentsChangedListener mListener;
    /**
     * Last row in the ticked run; every row at or before it shows as ticked.
     */
    private int mIndexOfLastTickedInstallment;
    /**
     * Index of the first instalment not fully covered by the amount already paid; rows before it
     * are disabled.
     */
    private int mPaidTillIndex;

    public void setListener(OnTotalPriceOfCheckedInstallmentsChangedListener listener){
        mListener = listener;
    }

    @MainThread
    public void setInstallments(List<Instalment> installments, float paid){
        mInstallments.clear();
        mInstallments.addAll(installments);
        // mPaidTillIndex must be set first, because setTickedTillIndex rejects any index below it
        // and the old value would otherwise be used.
        mPaidTillIndex = getPaidTillIndex(paid);
        setTickedTillIndex(mPaidTillIndex);
        notifyDataSetChanged();
    }

    @MainThread
    public void setTickedTillIndex(int index){
        // Indexes below the paid boundary or past the end are ignored, leaving the ticked run and
        // the total unchanged.
        if(index >= mPaidTillIndex && index < mInstallments.size()) {
            mIndexOfLastTickedInstallment = index;
            if (mListener != null) {
                float priceOfAllTickedInstallments = 0;
                // The sum runs from index 0, so already-paid instalments are included; with prices
                // 10, 10 and 10, ticking index 2 reports 30.
                for (int i=0;i<=mIndexOfLastTickedInstallment;i++) {
                    priceOfAllTickedInstallments += mInstallments.get(i).getPrice();
                }
                mListener.onTotalPriceOfCheckedInstallmentsChanged(priceOfAllTickedInstallments);
            }
            notifyDataSetChanged();
        }
    }

    @Override
    public InstallmentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View toReturn = LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_instalment, parent, false);
        return new InstallmentViewHolder(toReturn);
    }

    @Override
    public void onBindViewHolder(InstallmentViewHolder holder, int position) {
        holder.fill(mInstallments.get(position), position);
    }

    @Override
    public int getItemCount() {
        return mInstallments.size();
    }

    private int getPaidTillIndex(float alreadyPaid){
        // Each boundary is the running total after an instalment, and the result is the first one
        // the payment has not reached; prices 10, 10 and 10 with 15 paid give boundaries 10, 20
        // and 30 and index 1.
        if(alreadyPaid != 0) { //zero signifies no previous payments
            List<Float> boundaries = new ArrayList<>();
            float totalPrice = 0;
            for (Instalment instalment : mInstallments) {
                totalPrice += instalment.getPrice();
                boundaries.add(totalPrice);
            }

            for (int i = 0; i < boundaries.size(); i++) {
                if (alreadyPaid < boundaries.get(i)) {
                    return i;
                }
            }
            // A payment that reaches the last boundary returns the last index, not one past it;
            // with an empty list this is -1.
            return mInstallments.size() - 1;
        }else{
            return 0;
        }
    }

    public class InstallmentViewHolder extends RecyclerView.ViewHolder{

        TextView name;
        TextView dueDate;
        TextView price;
        ManualSetCheckBox paid;

        Instalment mInstalment;

        public InstallmentViewHolder(View itemView) {
            super(itemView);
            name = (TextView)itemView.findViewById(R.id.name);
            dueDate = (TextView)itemView.findViewById(R.id.dueDate);
            price = (TextView)itemView.findViewById(R.id.price);
            paid = (ManualSetCheckBox)itemView.findViewById(R.id.paid);
            paid.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Any change, ticking or unticking, ends the ticked run at this row's
                    // instalment index, so tapping a row always ticks all rows up to and including
                    // it.
                    setTickedTillIndex(mInstalment.getIndex());
                }
            });
        }

        public void fill(Instalment paymentsInstalment, int index){
            mInstalment = paymentsInstalment;
            name.setText(String.format(name.getContext().getResources().getString(R.string.instalmentD), index+1));
            Date parsedDate = ActivityUtils.getDate(paymentsInstalment.getDueDate());
            if(parsedDate != null) {
                dueDate.setText(DateFormat.getDateInstance().format(parsedDate));
            }else{
                dueDate.setText("");
            }
            price.setText(ActivityUtils.getFormattedPrice(paymentsInstalment.getPrice()));
            // Checked state comes from the ticked run instead of the holder's previous state,
            // because recycled holders still show the row they bound before.
            if(index <= mIndexOfLastTickedInstallment){
                paid.setChecked(true, 0);
            }else{
                paid.setChecked(false, 0);
            }

            // Fully paid rows are disabled so they cannot be changed; the partly paid row at
            // mPaidTillIndex stays enabled.
            if(index < mPaidTillIndex){
                paid.setEnabled(false);
            }else{
                paid.setEnabled(true);
            }
        }
    }

    public interface OnTotalPriceOfCheckedInstallmentsChangedListener {
        void onTotalPriceOfCheckedInstallmentsChanged(float totalPrice);
    }
}
