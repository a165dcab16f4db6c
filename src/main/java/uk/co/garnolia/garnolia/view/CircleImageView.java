/*
 * ImageView that draws its image clipped to a near-circle on top of stacked grey and white
 * circles. Each image setter and each size change runs setIconRect, which turns the drawable into
 * a bitmap scaled to the view, wraps it in a BitmapShader paint and works out the inset rectangle.
 * onDraw paints only once that rectangle exists, so nothing shows before layout or without an
 * image.
 */
package uk.co.garnolia.garnolia.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import uk.co.garnolia.garnolia.utils.ActivityUtils;

/**
 * Creates the shadowed white circle inside of which the image fits. This should be used instead of a 
 * regular imageView.
 */
public class CircleImageView extends ImageView {
	
	public CircleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public CircleImageView(Context context) {
		super(context);
		init();
	}

	Paint transparentGreyPaint,transparentDarkGreyPaint, whitePaint, shaderPaint;
	/**
	 * These are static but written in every init, so all instances share the values from the most
	 * recent conversion.
	 */
	private static float CIRCLE_RADIUS;
	private static float SHADOW_OFFSET;
	RectF iconRect;

	private void init() {
		transparentGreyPaint = new Paint();
		transparentGreyPaint.setColor(0x19333333);
		transparentGreyPaint.setAntiAlias(true);
		
		transparentDarkGreyPaint = new Paint();
		transparentDarkGreyPaint.setColor(0x80999999);
		transparentDarkGreyPaint.setAntiAlias(true);
		
		whitePaint = new Paint();
		whitePaint.setColor(Color.WHITE);
		whitePaint.setAntiAlias(true);
		
		// TODO this really should be retrieved from a dimension rather than hard-coded here 
		CIRCLE_RADIUS = ActivityUtils.getPixelsFromDP(getContext(), 4);
		// The circle margin is 4dp and the shadow offset is 1dp, converted to pixels for this
		// context's density.
		SHADOW_OFFSET = ActivityUtils.getPixelsFromDP(getContext(), 1);
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Setters can run before layout, while the width is 0, so the rectangle is built again
		// once the size is known.
		if(getDrawable() != null) {
			setIconRect();
		}
	}
	
	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		setIconRect();
	}
	
	@Override
	public void setImageResource(int resId) {
		super.setImageResource(resId);
		setIconRect();
	}
	
	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		setIconRect();
	}
	
	private void setIconRect() {
		iconRect = null; // no image: nothing drawn
		// While the view is not laid out, iconRect stays null and onDraw skips drawing.
		if(getWidth()!=0 && getHeight() !=0 && getDrawable() != null){
			Bitmap b = getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable)( getDrawable())).getBitmap() : null;
			if(b == null) {
				// not a bitmap (a vector, shape or colour): drawn at the view's size
				b = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
				getDrawable().setBounds(0, 0, getWidth(), getHeight());
				getDrawable().draw(new Canvas(b));
			}
			// The mutable copy is what gets recycled below, so the drawable's own bitmap is left
			// alone.
			Bitmap bitmap = b.copy(Bitmap.Config.ARGB_8888, true);
			// The bitmap is stretched to the full view size, ignoring its aspect ratio.
			Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, getWidth(), getHeight(), true);
			bitmap.recycle();
		    shaderPaint = new Paint();
			shaderPaint.setAntiAlias(true);
		    shaderPaint.setShader(new BitmapShader(scaledBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));   
		    // The rectangle is inset by R−O on the left and top and by R+O on the right and
		    // bottom, which shifts it up-left like the white circle. With R=8 and O=2 on a 100px
		    // view, it is (6,6,90,90).
		    iconRect = new RectF(CIRCLE_RADIUS-SHADOW_OFFSET, CIRCLE_RADIUS-SHADOW_OFFSET, getWidth()-CIRCLE_RADIUS-SHADOW_OFFSET,  getHeight()-CIRCLE_RADIUS-SHADOW_OFFSET);			
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if(iconRect != null && getWidth()!=0 && getHeight() !=0){
			// Integer division happens before the float conversion, so odd sizes round down.
			float centerx = (getWidth()/2);
			float centery = (getHeight()/2);
			// The radius comes from the width alone, so a non-square view is drawn with circles
			// sized by its width.
			float radius = (getWidth()/2);

			// transparent grey circle
			canvas.drawCircle(centerx, centery,radius , transparentGreyPaint);
			
			// transparent darker gray circle
			canvas.drawCircle(centerx, centery, radius-2, transparentDarkGreyPaint);
			
			// white circle
			canvas.drawCircle(centerx - SHADOW_OFFSET, centery - SHADOW_OFFSET, radius - (SHADOW_OFFSET*2), whitePaint);
			
			// Image inside of the shadow and white circle
			canvas.drawRoundRect(iconRect, radius-CIRCLE_RADIUS-(SHADOW_OFFSET/2), radius-CIRCLE_RADIUS-(SHADOW_OFFSET/2), shaderPaint);
		}
	}
}
