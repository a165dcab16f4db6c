/*
 * A quantity stepper: plus and minus buttons and an editable number all update one integer,
 * mQuantityValue, and report it through OnQuantityChangedListener. A limit of -1 means unlimited.
 * Other values cap what plus and typing can reach, are shown beside the box when zero or more, and
 * turn the plus button grey once reached. setQuantityTextView is the single place that writes the
 * number back into the box, and it detaches the text watcher while doing so, so that programmatic
 * updates are not taken for typing.
 */
package uk.co.garnolia.garnolia.ui.payments.common.view;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import uk.co.garnolia.garnolia.R;

public class PlusMinusView extends FrameLayout {

    View mAdd;
    View mRemove;

    CardView mAddContainer;
    CardView mRemoveContainer;

    private EditText mQuantity;
    private TextView mLimitDisplay;
    private View mLimitBreak;

    private OnQuantityChangedListener mListener;

    public void setOnQuantityChangedListener(OnQuantityChangedListener listener) {
        mListener = listener;
    }

    public PlusMinusView(Context context) {
        super(context);
        init();
    }

    public PlusMinusView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.view_payments_plus_minus, this, true);
        mAddContainer = (CardView)findViewById(R.id.addContainer);
        mAdd = findViewById(R.id.add);
        mRemoveContainer = (CardView)findViewById(R.id.minusContainer);
        mRemove = findViewById(R.id.minus);
        mQuantity = (EditText)findViewById(R.id.quantity);
        mLimitDisplay = (TextView)findViewById(R.id.limitDisplay);
        mLimitBreak = findViewById(R.id.limitBreak);

        mAdd.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Plus acts only when there is no limit or the value is below it.
                if (mLimit == -1 || mQuantityValue < mLimit) {
                    mQuantityValue++;
                    // The listener is called here without a null check, so one must be set before
                    // the buttons are used.
                    mListener.onQuantityRequested(mQuantityValue);
                    setQuantityTextView();
                }
            }
        });

        mRemove.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Minus stops at 1, so the buttons never reach 0. Only typing or setQuantity can
                // set 0.
                if (mQuantityValue > 1) {
                    mQuantityValue--;
                    mListener.onQuantityRequested(mQuantityValue);
                    setQuantityTextView();
                }
            }
        });

        mQuantity.addTextChangedListener(mQuantityTextWatcher);
    }

    private int mQuantityValue = 0;
    /**
     * Starts at 0 rather than -1, so plus does nothing until a limit is set.
     */
    private int mLimit = 0;

    TextWatcher mQuantityTextWatcher = new TextWatcher() {
        public void beforeTextChanged(CharSequence s, int start,
                                      int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start,
                                  int before, int count) {

        }

        public void afterTextChanged(Editable s) {
            // Detached for the whole handler, so rewriting the text below does not re-enter it.
            mQuantity.removeTextChangedListener(this);
            s.toString().replace("[.-]", "");
            // A cleared box means 0, but the text stays empty so the user can type a fresh number.
            // The listener is still told 0.
            if (s.toString().equals("")) {
                mQuantityValue = 0;
            } else {
                try {
                    mQuantityValue = Integer.valueOf(s.toString());
                    // Typed values at or over the limit are clamped, so 12 with a limit of 5
                    // becomes 5.
                    if (mLimit!=-1 && mQuantityValue >= mLimit) {
                        mQuantityValue = mLimit;
                    }
                } catch (NumberFormatException e) {
                    // Text that is not an int, such as a number too large for one, resets the
                    // value to 0.
                    mQuantityValue = 0;
                }

                setQuantityTextView();
                // Moves the caret to the end of the rewritten number.
                mQuantity.setSelection(String.valueOf(mQuantityValue).length());
            }
            if(mListener!=null) {
                mListener.onQuantityRequested(mQuantityValue);
            }
            mQuantity.addTextChangedListener(this);
        }
    };

    public void setLimit(int limit) {
        mLimit = limit;
    }

    public void setQuantity(int value) {
        setQuantity(value, false);
    }

    /**
     * The effective limit is the smaller of maxPerChild and the stock left, and a null maxPerChild
     * means the stock alone. So 3 and 10 gives 3, null and 7 gives 7, and 5 and 2 gives 2.
     */
    public void setLimit(Integer maxPerChild, int totalStockLeft) {

        if (maxPerChild == null) {
            mLimit = -1;
        } else {
            mLimit = maxPerChild;
        }

        if (mLimit > totalStockLeft || mLimit == -1) {
            mLimit = totalStockLeft;
        }
    }

    public void setQuantity(int value, boolean inProgress) {
        // Values above a limit are clamped to it. A negative limit other than -1 clamps to 0, so a
        // limit of -2 with a value of 4 gives 0.
        if (mLimit != -1 && value > mLimit) {
            if (mLimit < 0) {
                value = 0;
            }
            else {
                value = mLimit;
            }
        }

        mQuantityValue = value;
        // Grey text marks a quantity whose change is still in progress.
        if (inProgress) {
            mQuantity.setTextColor(getContext().getResources().getColor(R.color.grey));
        } else {
            mQuantity.setTextColor(getContext().getResources().getColor(R.color.black));
        }

        setQuantityTextView();
    }

    private void setQuantityTextView() {
        mQuantity.removeTextChangedListener(mQuantityTextWatcher);
        mQuantity.setText(String.valueOf(mQuantityValue));
        mQuantity.addTextChangedListener(mQuantityTextWatcher);
        // A limit of 0 or more is shown next to the box. -1 and other negative limits hide it.
        if (mLimit >= 0) {
            mLimitDisplay.setVisibility(VISIBLE);
            mLimitDisplay.setText(String.valueOf(mLimit));
            mLimitBreak.setVisibility(VISIBLE);
        } else {
            mLimitDisplay.setVisibility(GONE);
            mLimitBreak.setVisibility(GONE);
        }

        if (mLimit != -1 && mQuantityValue >= mLimit) {
            mAddContainer.setCardBackgroundColor(getContext().getResources().getColor(R.color.grey));
        } else {
            mAddContainer.setCardBackgroundColor(getContext().getResources().getColor(R.color.positiveColour));
        }

        // Minus is greyed at 1 or below, matching its click guard.
        if (mQuantityValue <= 1) {
            mRemoveContainer.setCardBackgroundColor(getContext().getResources().getColor(R.color.grey));
        } else {
            mRemoveContainer.setCardBackgroundColor(getContext().getResources().getColor(R.color.negativeColour));
        }
    }

    public interface OnQuantityChangedListener {
        void onQuantityRequested(int quantity);
    }

}
