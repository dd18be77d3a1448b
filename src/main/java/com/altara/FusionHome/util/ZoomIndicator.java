/*
 * Draws a zoom indicator: the whole view is filled with the outside colour, and an inner rectangle
 * marks the part of the zoomed video that is on screen. Callers set the screen and original video
 * sizes, then call drawRect with the scale and pan values. shrinkRect sizes the rectangle by the
 * ratio of screen size to scaled video size, and moveRect shifts it opposite the pan, within the
 * margin left around it.
 */
package com.altara.FusionHome.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.altara.FusionHome.R;

/**
 * Custom view for the zoom indicator area
 */
public class ZoomIndicator extends View {
	public static final String TAG = "ZoomIndicator";

	private RectF mInRect = new RectF();
	private Paint mInRectPaint = new Paint();
	private float mOriginVideoWidth;
	private float mOriginVideoHeight;
	private float mScreenWidth;
	private float mScreenHeight;
	private float mScaleFactor;

	
	public ZoomIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		mInRectPaint.setColor(getResources().getColor(R.color.indicator_inrect));
	}
	
	/**
	 * Example: a 200×100 view, 640×360 video and screen, scale 2 give ratios 0.5, so the rectangle
	 * becomes (50,25)-(150,75) before it is moved.
	 */
	public void drawRect(float scaleFactor, float diffX, float diffY, float maxDx, float maxDy) {
		mInRect.set(0, 0, getWidth(), getHeight());
		float scaledWidth  = mOriginVideoWidth * scaleFactor;
		float scaledHeight = mOriginVideoHeight * scaleFactor;
		float widthRatio  = mScreenWidth / scaledWidth;
		float heightRatio = mScreenHeight / scaledHeight;
		shrinkRect(mInRect, widthRatio, heightRatio);
		Log.d(TAG, "drawRect() - mInRect= " + mInRect.toString());
		moveRect(diffX, diffY, maxDx, maxDy);	
		
		invalidate();
	}
	
	private void shrinkRect(RectF rect, float xRatio, float yRatio) {
		float xOffset = 0;
		float yOffset = 0;
		
		Log.d(TAG, "xRatio" + xRatio + " yRatio" + yRatio);

		// A ratio above 1 means the scaled video is smaller than the screen, so no inset is
		// applied; each side is inset by half the lost fraction.
		xOffset = xRatio > 1 ? 0 : rect.width()/2 * (1-xRatio);
		yOffset = yRatio > 1 ? 0 : rect.height()/2 * (1-yRatio);
		Log.d(TAG, "shrinkRect() - xOffset:" + xOffset + "yOffset" + yOffset);
		rect.inset(xOffset, yOffset);
	}
	
	public void moveRect(float diffX, float diffY, float maxDx, float maxDy) {
		float xOffset = 0;
		float yOffset = 0;

		if (maxDx != 0) {
			// Full pan (diffX = -maxDx) with a 100-wide rectangle in a 200-wide view moves it by
			// 50, to the right edge; the branch tests maxDx only.
			xOffset = -(diffX / maxDx) * ((getWidth() - mInRect.width()) / 2 );
			yOffset = -(diffY / maxDy) * ((getHeight() - mInRect.height()) / 2);
			Log.d(TAG, "moveRect ()"+ xOffset + " " + yOffset);
			mInRect.offset(xOffset, yOffset);
		} else { 
		    // When maxDx and maxDy is zero, we don't need to do zoom
			mInRect.set(0, 0, getWidth(), getHeight());
		}
	}
	
	@Override
	protected void onDraw (Canvas canvas) {
		super.onDraw(canvas);
		
		// The inner rectangle is drawn on top of this fill, so the outside colour shows only
		// around it.
		canvas.drawColor(getResources().getColor(R.color.indicator_outrect)); //always fill outside rect

		//It may be in the situation that first goes to the fragment, height and width were not set
		if (mInRect.width() == 0 || mInRect.height() == 0) {
			mInRect.set(0, 0, getWidth(), getHeight()); 
		}
		
		canvas.drawRect(mInRect, mInRectPaint);	
		Log.d(TAG, "onDraw:" + mInRect.toString());
	}
	
	public void setScreenDimension(float screenWidth, float screenHeight) {
		mScreenWidth = screenWidth;
		mScreenHeight = screenHeight;
		Log.d(TAG, "setScreenDimension()"+ screenWidth + " " + screenHeight);
		invalidate();
	}

	public void setOriginalVideoSize(float originalWidth, float originalHeight) {
		mOriginVideoWidth = originalWidth;  
		mOriginVideoHeight = originalHeight;
	}
	
}
