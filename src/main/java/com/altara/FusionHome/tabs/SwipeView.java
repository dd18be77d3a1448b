/*
 * A custom View that stores an arrow start point and angle and builds rectangles centred on a
 * point. Drawing falls through to the default View behaviour. Only the two-argument constructor
 * creates the bar and clip paints and sets barHeight to 100; the other constructors leave them
 * unset.
 */
package com.altara.FusionHome.tabs;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.altara.FusionHome.R;

public class SwipeView extends View {

    private final String TAG = "SwipeView";
    private Paint bPaint;
    private Paint clipPaint;
    private Paint barPaint;
    private Canvas mCanvas;
    private Path mPath;
    private Paint mPaint;
    private Bitmap mBitmap;
    private int angle;
    private int startPoint;
    private int barHeight;
    private final int BARHEIGHT = 120;

    public SwipeView(Context context) {
        super(context);
    }

    /**
     * This constructor is used when the view is inflated from XML. It prepares the paints, taking
     * the bar colour from the swipebar color resource.
     */
    public SwipeView(Context context, AttributeSet attrs) {
        super(context, attrs);

        barPaint = new Paint();
        barPaint.setColor(getResources().getColor(R.color.swipebar));

        clipPaint = new Paint();
        clipPaint.setColor(Color.RED);
        barHeight = 100;
    }

    public SwipeView(Context context, AttributeSet attrs, int defStyleAttr, int angle, Bitmap bitmap, Canvas canvas, Paint paint) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        Log.d(TAG, "onSizeChanged");
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    public int getAngle() {
        return angle;
    }

    /**
     * Only stores the values; it does not call invalidate, so no redraw is requested.
     */
    public void setArrow(int startPoint, int angle) {
        this.angle = angle;
        this.startPoint = startPoint;
    }

    /**
     * For example, a centre of (50, 40) with wide 20 and height 10 gives left 40, top 35, right 60
     * and bottom 45.
     */
    public RectF buildRectf(float centerx, float centery, float wide, float height) {
        return new RectF(centerx - wide / 2f, centery - height / 2f, centerx + wide / 2f, centery + height / 2f);
    }

    public void setBarHeight(int barHeight) {
    }
}
