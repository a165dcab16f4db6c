/*
 * Binds one row of a single-choice list. It inflates the radio-button row layout and holds the
 * row's title, description and radio button. Each time the button becomes checked, it reports the
 * choice to the subclass through onItemSelected.
 */
package uk.co.garnolia.garnolia.ui.common.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import uk.co.garnolia.garnolia.R;
import uk.co.garnolia.garnolia.view.ManualSetRadioButton;

public abstract class RadioListViewHolder extends RecyclerView.ViewHolder {

    protected TextView mTitle, mDescription;
    protected ManualSetRadioButton mRadioButton;

    public RadioListViewHolder(ViewGroup parent) {
        this(LayoutInflater.from(parent.getContext()).inflate(R.layout.view_radio_button, parent, false));
    }

    private RadioListViewHolder(View itemView) {
        super(itemView);

        mTitle = (TextView) itemView.findViewById(R.id.textView);
        mDescription = (TextView) itemView.findViewById(R.id.textView2);
        mRadioButton = (ManualSetRadioButton) itemView.findViewById(R.id.radio);

        // A tap anywhere on the row is forwarded to the radio button, so the row and the button
        // act as one target.
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mRadioButton.performClick();
            }
        });

        mRadioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Only a change to checked calls onItemSelected; unchecking does not.
                if (b) {
                    onItemSelected();
                }
            }
        });
    }

    public abstract void onItemSelected();
}
