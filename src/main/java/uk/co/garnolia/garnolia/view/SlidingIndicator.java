/*
 * A bar that fills one third of its width and slides between three slots. setColour must be called
 * before anything is drawn. animateToPosition eases the left edge toward a slot, while onMeasure
 * snaps the edge to the slot stored in position.
 */
package uk.co.garnolia.garnolia.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class SlidingIndicator extends View
{    
    private int position;
	private Paint mPaint;    
    ValueAnimator valueAnimator;
    private float left;
    
	public SlidingIndicator(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}	
	
	public void setColour(int colour)
	{
		mPaint = new Paint();
		mPaint.setColor(colour);
		mPaint.setAntiAlias(true);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{		
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);		
		// Each slot width is truncated to an int. With a width of 301, each slot is 100px, so
		// position 2 puts the left edge at 200.
		left = (getMeasuredWidth() / 3) * position; 
	}	
	
	@Override
	public void draw(Canvas canvas)
	{
		super.draw(canvas);		
		// Nothing is drawn until setColour has supplied a paint, nor while the view has no size.
		if (getWidth() != 0 && getHeight() != 0 && mPaint != null)
		{			
			canvas.drawRect(left, 0, left + (getWidth() / 3), getHeight(), mPaint);			
		}					
	}
	
	public void animateToPosition(int position)
	{
		// Cancelling stops an older animation from still writing to left. The new animation starts
		// from wherever left is now, even partway through a slide.
		if(valueAnimator != null)
			valueAnimator.cancel();
        
		this.position = position;
		valueAnimator = ValueAnimator.ofFloat(left, (getWidth() / 3) * position);
		valueAnimator.setDuration(getResources().getInteger(android.R.integer.config_mediumAnimTime));
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {            	
            	left =  (Float) animation.getAnimatedValue();                        			
            	invalidate();
            }
        });    
        valueAnimator.start();
	}
	
	public int getPosition()
    {
        return position;
    }
    
    public void setPosition(int position)
    {
        // Changes the slot without animating or redrawing. left follows only at the next measure
        // pass.
        this.position = position;
    }

}
