/*
 * Draws one bitmap at an offset inside this view, scaled by separate width and height ratios. setX
 * and setY are overridden to move that drawing rather than the view itself, and each call requests
 * a redraw.
 */
package uk.co.garnolia.garnolia.ui.payments.common.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class PositionalView extends View {

    private Bitmap toMove;
    private float x, y, xratio = 1f, yratio = 1f;

    Rect source;
    RectF target;
    Paint paint = new Paint();

    public PositionalView(Context context) {
        super(context);
        paint.setColor(Color.BLACK);
    }

    public PositionalView(Context context, AttributeSet attrs){
        super(context, attrs);
        paint.setColor(Color.BLACK);
    }

    public void setBitmap(Bitmap bitmap) {
        toMove = bitmap;
        // The source rectangle always covers the whole bitmap. target is only allocated here and
        // is reset on every draw.
        source = new Rect(0, 0, toMove.getWidth(), toMove.getHeight());
        target = new RectF(0, 0, 0, 0);
    }

    @Override
    public void setX(float x){
        this.x = x;
        // postInvalidate lets this be called from threads other than the UI thread.
        postInvalidate();
    }

    @Override
    public void setY(float y){
        this.y = y;
        postInvalidate();
    }

    public void setXRatio(float xratio) {
        // A ratio of -1 leaves the previous ratio unchanged.
        if (xratio!=-1) {
            this.xratio = xratio;
        }
    }

    public void setYRatio(float yratio) {
        if (yratio!=-1) {
            this.yratio = yratio;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (toMove != null) {
            // For example, a 40 by 20 bitmap with an xratio of 1.5 at x 10 is drawn from 10 to 70
            // across and 20 tall.
            float width = toMove.getWidth() * xratio;
            float height = toMove.getHeight() * yratio;

            float left = x;
            float top = y;
            float right = left + width;
            float bottom = top + height;

            target.set(left, top, right, bottom);
            canvas.drawBitmap(toMove, source, target, null);
        }
    }
}
