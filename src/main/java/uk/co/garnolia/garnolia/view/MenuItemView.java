/*
 * A clickable, focusable menu row that inflates an icon, a title and a count badge, then changes
 * their look when it is selected. Construction reads the theme's selectable background and the
 * MenuItem XML attributes once in init. After that, setSelected switches between a grey icon on
 * that background and a white icon on the primary colour, and setCount shows or hides the badge.
 */
package uk.co.garnolia.garnolia.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import uk.co.garnolia.garnolia.R;
import uk.co.garnolia.garnolia.utils.Log;

public class MenuItemView extends FrameLayout {

    ImageView mImageView;
    TextView mTextView, mCount;
    /**
     * Drawable resource ids read from XML. The grey one is shown when the row is unselected and
     * the white one when it is selected.
     */
    private int mGreyIcon, mWhiteIcon;
    /**
     * Theme background resource id, kept so that deselecting can restore it after
     * setSelected(true) has replaced it with a solid colour.
     */
    private int mSelectableItemBackground;

    public MenuItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public MenuItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        TypedArray typedArray = getContext().obtainStyledAttributes(new int[] { R.attr.selectableItemBackground });
        mSelectableItemBackground = typedArray.getResourceId(0, 0);
        setBackgroundResource(mSelectableItemBackground);
        typedArray.recycle();
        setClickable(true);
        setFocusable(true);

        // The layout is inflated without being attached, so it takes its layout params from this
        // view. It is added as a child at the end of init.
        View contentView = LayoutInflater.from(getContext()).inflate(R.layout.view_menuitem, this, false);
        mImageView = (ImageView) contentView.findViewById(R.id.imageView);
        mTextView = (TextView) contentView.findViewById(R.id.textView);
        mCount = (TextView) contentView.findViewById(R.id.count);

        TypedArray styled = getContext().obtainStyledAttributes(attrs, R.styleable.MenuItem);

        // Attribute indices within R.styleable.MenuItem
        mGreyIcon = styled.getResourceId(R.styleable.MenuItem_menuGreyIcon, R.drawable.ic_grey_dark_email_48dp);
        mWhiteIcon = styled.getResourceId(R.styleable.MenuItem_menuWhiteIcon, R.drawable.ic_grey_dark_email_48dp);

        mImageView.setImageResource(mGreyIcon);
        // The title is read as a string resource id and then looked up, with R.string.email as the
        // default.
        mTextView.setText(getResources().getString(styled.getResourceId(R.styleable.MenuItem_menuTitle, R.string.email)));

        styled.recycle();

        addView(contentView);
    }

    @Override
    public void setSelected(boolean itemSelected) {
        super.setSelected(itemSelected);
        Log.e("", "Setting category " + mTextView.getText() + " as " + (itemSelected ? "selected" : "unselected"));
        if(itemSelected) {
            setBackgroundResource(R.color.appPrimaryColour);
            mImageView.setImageResource(mWhiteIcon);
            mTextView.setTextColor(getResources().getColor(R.color.white));
        }else{
            setBackgroundResource(mSelectableItemBackground);
            mImageView.setImageResource(mGreyIcon);
            mTextView.setTextColor(getResources().getColor(R.color.black));
        }
    }

    public void setCount(int count){
        // A count of zero or less hides the badge with GONE, so it takes no space. A count of 3
        // shows the text "3".
        if(count > 0){
            mCount.setText(String.valueOf(count));
            mCount.setVisibility(VISIBLE);
        }else{
            mCount.setVisibility(GONE);
        }
    }
}
