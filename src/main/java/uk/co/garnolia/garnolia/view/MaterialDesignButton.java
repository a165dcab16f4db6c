/*
 * CardView acting as a button built from an inflated layout with a container, an icon and a label.
 * init reads text, icon and colour from XML attributes, sets compat padding and elevation, then
 * applies each one through the public setters. setColor accepts only four colour resource ids and
 * pairs each one with a ripple background on the container. Click handling and the enabled state
 * are passed to the container, and setEnabled(true) reapplies the stored colour.
 */
package uk.co.garnolia.garnolia.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.support.v7.widget.CardView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import uk.co.garnolia.garnolia.R;
import uk.co.garnolia.garnolia.utils.ActivityUtils;

/**
 * Implements a Material design button. Cannot be styled as easily as a 
 * standard button as the button is composed of two child views. Also does not support selected
 * states.
 * 
 */
@SuppressWarnings("deprecation")
public class MaterialDesignButton extends CardView {

	public MaterialDesignButton(Context context,AttributeSet attrs) {
		super(context,attrs);
		init(attrs);
	}

	public MaterialDesignButton(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(attrs);
	}

	private TextView mTextView;
	private ImageView mImageView;
	private int color;
	private View container;

	private void init(AttributeSet attrs) {
		
		// attach is true, so the layout's views are children of this card before the lookups
		// below.
		LayoutInflater.from(getContext()).inflate(R.layout.view_materialdesign_button,this, true);
		container = findViewById(R.id.container);
		mImageView = (ImageView)findViewById(R.id.imageView);
		mTextView = (TextView)findViewById(R.id.textView);
		
		TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.materialDesignButtonAttributes);
		CharSequence text = typedArray.getString(R.styleable.materialDesignButtonAttributes_android_text);
		// -1 means there is no icon attribute, which makes setImageResource hide the image.
		int imageResId = typedArray.getResourceId(R.styleable.materialDesignButtonAttributes_android_src, -1);
		// This is a colour resource id, not a colour value; a missing attribute gives -1, which
		// setColor rejects, so the attribute is required in XML.
		color = typedArray.getResourceId(R.styleable.materialDesignButtonAttributes_mdbColour, -1);
		int padding = (int)getContext().getResources().getDimension(R.dimen.cardViewPadding);
		setUseCompatPadding(true);
		setPadding(padding, padding, padding, padding);
		typedArray.recycle();

        // Elevation is only set from KitKat on
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
		    // A 2dp elevation is applied only on KitKat and later; older versions keep the card
		    // default.
		    setCardElevation(ActivityUtils.getPixelsFromDP(getContext(), 2));
        }
		
		if(text != null){
			setText(text.toString());
		}

		setImageResource(imageResId);
		setColor(color);
	}

	public void setImageResource(int resid) {
		// The -1 sentinel from init hides the icon; any other id shows it.
		if(resid != -1){
			mImageView.setImageResource(resid);
			mImageView.setVisibility(View.VISIBLE);
		}else{
			// The icon is cleared to transparent before it is hidden, so no old image remains.
			mImageView.setImageResource(android.R.color.transparent);
			mImageView.setVisibility(View.GONE);
		}
	}

	public void setText(String text) {
		// A null or empty label is cleared and hidden.
		if(text!=null && !text.equals("")){
			mTextView.setText(text);
			mTextView.setVisibility(View.VISIBLE);
		}else{
			mTextView.setText("");
			mTextView.setVisibility(View.GONE);
		}
	}
	
	public void setColor(int color){
		this.color = color;
		// Compares resource ids, so callers must pass R.color ids rather than resolved ARGB
		// values.
		if (color == R.color.positiveColour){
			container.setBackgroundResource(R.drawable.selector_ripple_positive);
			setCardBackgroundColor(getResources().getColor(color));
		}
		else if (color == R.color.negativeColour){
			container.setBackgroundResource(R.drawable.selector_ripple_negative);
			setCardBackgroundColor(getResources().getColor(color));
		}
		else if (color == R.color.neutralColour){
			container.setBackgroundResource(R.drawable.selector_ripple_neutral);
			setCardBackgroundColor(getResources().getColor(color));
		}
		else if (color == R.color.appPrimaryColour){
			container.setBackgroundResource(R.drawable.selector_ripple_primary);
			setCardBackgroundColor(getResources().getColor(color));
		}else
			throw new RuntimeException("Color not set");
	}
	
	@Override
	public void setOnClickListener(OnClickListener l) {
		// The listener goes to the container, whose background holds the ripple.
		container.setOnClickListener(l);
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void setEnabled(boolean enabled) {
		// Only the container is disabled; the card itself keeps its own enabled state.
		container.setEnabled(enabled);
		if(!enabled){
			// While disabled the ripple is removed and the card turns grey.
			container.setBackgroundResource(android.R.color.transparent);
			setCardBackgroundColor(getResources().getColor(R.color.grey));
		}else{
			// Reapplies the colour stored by init or by the last setColor call.
			setColor(color);
		}
	}
	
	public ImageView getImageView() {
		return mImageView;
	}
}
