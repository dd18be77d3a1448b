/*
 * Plays video in a texture view that the user can pinch to zoom and drag to pan. The constructor
 * takes the screen size, assumes a 16:9 video as tall as 0.5625 of its width, and sets the zoom
 * ceiling. Touch events must be passed to handleZoomEvent: one-finger moves go to move(), and
 * every event also goes to the ScaleGestureDetector. The detector's listener calls zooming(),
 * which sets the scale and the pan bounds xBound/yBound that move() later clamps against.
 * getY/setY work relative to the layout top recorded in onLayout.
 */
package com.altara.FusionHome.util;

import android.content.Context;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.CountDownTimer;
import android.support.v4.view.MotionEventCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.WindowManager;

import com.sprylab.android.widget.TextureVideoView;

public class ZoomVideoView extends TextureVideoView {
	final static String TAG = "ZoomVideoView";
    /**
     * When true, onLayout replaces the screen height in mDisplayHeight with the view's laid-out
     * height.
     */
    private boolean isVisibleEqualsOriginal = false;
    public static final float ASPECT_RATIO = 0.5625f;
    private static final float STANDARD_SCALE = 3.0f;
    private static final float MIN_SCALE =  1.0f;
    
    /**
     * Static, so every instance shares the value set by the most recently constructed view.
     */
    private static float MAX_SCALE;
    private static int INDICATOR_TIME = 2000;
    private CountDownTimer mZoomIndicatorTimer;
    private float mScaleFactor = 1f;
    private ScaleListener mScaleListener = new ScaleListener();
	private ScaleGestureDetector mScaleDetector;
	
	private float xBound = 0.0f, yBound = 0.0f;
	/**
	 * mHeight is the expected video height, not the view height; for a 1080-wide screen it is 1080
	 * * 0.5625 = 607.5.
	 */
	private float mWidth = -1.0f, mHeight = -1.0f, mDisplayHeight = -1.0f, mDisplayWidth = -1.0f;
    /**
     * -1 means no layout has happened yet, and getY/setY then pass values through unchanged.
     */
    private float mShiftY = -1.0f;


    public ZoomVideoView(Context context, AttributeSet attrs){
        super(context,attrs);
        Log.i(TAG, "ZoomVideoView");
        Point point = new Point();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getSize(point);
        Log.d(TAG, "point.x" + point.x + "point.y" + point.y);
        mDisplayWidth = point.x;
        mDisplayHeight = point.y;
        mWidth = point.x;
        mHeight = mWidth * ASPECT_RATIO;
        MAX_SCALE = STANDARD_SCALE;
        // In portrait, allow zooming far enough for the video to fill the screen height
        if(point.y > point.x){
            // For example, on a 1080x1920 screen this gives 3.0 * 1920 / 1080 ≈ 5.33.
            MAX_SCALE = MAX_SCALE * point.y/point.x;
            Log.d(TAG, "MAX_SCALE" + MAX_SCALE);
        }
        mScaleDetector = new ScaleGestureDetector(getContext(), mScaleListener);
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout (boolean changed, int left, int top, int right, int bottom){
        super.onLayout(changed, left, top, right, bottom);
        if(changed){
            Log.d(TAG, "onLayout() - changed - " + left + " " + top + " " + right+ " " + bottom);

            mDisplayHeight = isVisibleEqualsOriginal? bottom - top : mDisplayHeight;
            /**
             * Remember the layout top so that getY()/setY() work relative to it
             * */

            mShiftY = top;
        }
    }

    @Override
    protected void onSizeChanged (int w, int h, int oldw, int oldh){
        super.onSizeChanged(w, h, oldw, oldh);
        Log.i(TAG, "onSizeChanged()");
        Log.d(TAG, "w: " + w +  "h: " + h +  "oldw: " +"oldh: " + oldh);
        Log.d(TAG, "width: " + getWidth() + " height: " + getHeight() + " getX(): " + getX() + "getY()" + getY());
    }

    /**
     * Clamps the requested scale to [MIN_SCALE, MAX_SCALE], applies it to both axes and recomputes
     * the pan bounds. It then pulls the current position back inside those bounds, so the zoomed
     * video keeps covering the screen.
     */
    public void zooming(float scaleFactor, PointF focusPoint) {
    	
    	float factor = Math.max(MIN_SCALE, Math.min(scaleFactor, MAX_SCALE));
    	Log.i(TAG, "zooming() - scaleFactor: " + factor);
        mScaleFactor = factor;
    	Log.d(TAG, "focusX:" + focusPoint.x  + "Y: " + focusPoint.y);
    	setScaleX(mScaleFactor);
    	setScaleY(mScaleFactor);

        // The view scales around its centre, so it grows by width * (scale - 1), half on each
        // side. For example, a width of 1080 at scale 2 gives 1080 of space and xBound 540.
        float x_space = getWidth() * (mScaleFactor - 1f);
        // This is negative while the scaled video is shorter than the display. With 607.5 and
        // 1920, scale 2 gives 1215 - 1920 = -705, while scale 4 gives 510 and yBound 255.
        float y_space = mHeight * mScaleFactor -  mDisplayHeight;

        xBound = x_space /2f;
        yBound = y_space /2f;

        Log.d(TAG, "zooming() - xbound: " +  xBound);
        Log.d(TAG, "zooming() - ybound: " + yBound);
        
        setX(Math.min(xBound, Math.max(-xBound, getX())));

        // While the scaled video fits vertically, the negative yBound would make the clamp
        // meaningless, so the video is pinned to the layout top instead.
        if((mDisplayHeight) - mHeight * mScaleFactor > 0){
            setY(0.0f);
        }else {
            setY(Math.min(yBound, Math.max(-yBound, getY())));
        }
        Log.d(TAG, "width and height:" + getWidth() + getHeight());
        Log.d(TAG, "X and Y:" + getX() + getY());
    }

    public boolean handleZoomEvent(MotionEvent event){
        int action = MotionEventCompat.getActionMasked(event);
    	if(event.getPointerCount() == 1){
    		switch (action){
                case MotionEvent.ACTION_MOVE: {
                    float xMove, yMove;
                    // The delta runs from the oldest sample batched into this event to its current
                    // position. Events without history do not pan.
                    if (event.getHistorySize() >= 1) {
                        xMove = event.getX() - event.getHistoricalX(0);
                        yMove = event.getY() - event.getHistoricalY(0);
                        if ((xMove > 3 || yMove > 3) && mScaleFactor != MIN_SCALE) {
                            Log.d(TAG, "Action_MOVE");
                        }
                        move(xMove, yMove);

                    }
                    break;
                }
    			default: break;
    		}
    	}
    	// Every event reaches the detector, even single-pointer ones, so it can track when a
    	// second finger goes down.
    	mScaleDetector.onTouchEvent(event);
    	// Always consumes the event.
    	return true;
    }
    // Detects zooming events
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
    	float baseFactor, newSpan, currentSpan;
    	PointF focusPoint;
    	
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            focusPoint = new PointF(detector.getFocusX(), detector.getFocusY());
            // The focus is made relative to the layout top and clamped into the video's height.
            focusPoint.y = focusPoint.y - mShiftY;
            focusPoint.y = Math.min(mHeight, Math.max(focusPoint.y, 0.0f));
            // The scale at the gesture start; onScale multiplies it by the span ratio.
            baseFactor = mScaleFactor;
            currentSpan = detector.getCurrentSpan();
            return super.onScaleBegin(detector);
        	
        }
        
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            newSpan = detector.getCurrentSpan();
        	// The ratio is taken against the span at gesture start, not the previous event. For
        	// example, base 2 with the span growing from 200 to 300 gives 3.0, which zooming()
        	// then clamps.
        	float tmpScaleFactor = newSpan/currentSpan * baseFactor;
            Log.d(TAG, "mScalefactor:" + mScaleFactor + "detector:" + detector.getScaleFactor());
        	zooming(tmpScaleFactor, focusPoint );
            Log.d(TAG, "onScale:" + tmpScaleFactor);
            return super.onScale(detector);
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
        }
    }
    
    @Override
	public void setY(float y){
        if(mShiftY == -1.0f)
            super.setY(y);
        else{
            super.setY(mShiftY + y);
        }
    }
    
    @Override
    public float getY(){
    	// Reports the offset from the recorded layout top, mirroring setY, so that y = 0 means "at
    	// layout top".
    	return mShiftY == -1.0f ? super.getY():super.getY() - mShiftY;
    }
    
    public void move(float moveX, float moveY){
    	float x,y;

        x = getX() + moveX;
        // Keeps horizontal panning within the bounds computed by the last zooming() call. They
        // stay 0 until the first pinch, so an unzoomed view cannot move.
        x = Math.max(-xBound, Math.min(x, xBound));
        setX(x);
        Log.d(TAG, "moveX" + x);
        // Vertical panning happens only while the scaled video is taller than the display height,
        // the same case in which yBound is positive.
        if(mDisplayHeight < mHeight * mScaleFactor) {
            y = getY() + moveY;
            y = Math.max(-yBound, Math.min(y, yBound));
            Log.d(TAG, "move()- mDisplayHeight:" + mDisplayHeight + ", height:" + mHeight * mScaleFactor);
            setY(y);
            Log.d(TAG, "moveY" + y);
        }

    }

	/**
	 * This only takes effect at the next layout that reports a change.
	 */
	public void setVisibleEqualsOriginal(boolean isTrue){
        isVisibleEqualsOriginal = isTrue;
    }
    
}
