/*
 * A SeekBar whose progress is read and set as a degree, offset so that progress CENTER means 0
 * degrees. Over the track it draws two bitmap markers: one fixed at the midpoint and one at the
 * home degree. setHome clamps the home degree and redraws. onDraw places both markers
 * proportionally across the padded width, sizes them to the content height, and centres them
 * vertically.
 */
package com.altara.FusionHome.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.SeekBar;

import com.altara.FusionHome.R;

public class PanSlider extends SeekBar {
	private final static String TAG = "PanSlider";
	
	public final static int CENTER = 140;
	/**
	 * With CENTER 140 the span is 280, covering -140 to 140 degrees.
	 */
	public final static int ANGLE_RANGE = 2 * CENTER;
	
	private Bitmap mImageHome;
	private Bitmap mImageCenter;
	private Paint mHomePaint;
	private Paint mCenterPaint;
	
	/**
	 * Home position in degrees, kept within ±CENTER by setHome.
	 */
	private int mHome;
	
	public PanSlider(Context context, AttributeSet attrs) {
		super(context, attrs);
		Log .d(TAG, "constructor 2");

		mHomePaint = new Paint();
		mHomePaint.setColor(getResources().getColor(R.color.panslider_home));
		mCenterPaint = new Paint();
		mCenterPaint.setColor(getResources().getColor(R.color.panslider_center));

		mImageHome = BitmapFactory.decodeResource(getResources(),
				R.drawable.home);
		mImageCenter = BitmapFactory.decodeResource(getResources(),
				R.drawable.center);
	}
	
	@Override
	protected void onDraw(Canvas c) {
		super.onDraw(c);
		
		// The content height serves as both width and height, so both markers are square.
		int size = (getHeight() - getPaddingTop() - getPaddingBottom());
		// Multiplying before dividing keeps integer precision; with padding left 20, content width
		// 560 and home 70, x = 20 + 560 * 210 / 280 = 440.
		RectF homeRectF = newRectF(
			getPaddingLeft() + (getMeasuredWidth() - getPaddingLeft() - getPaddingRight()) * (CENTER + mHome) / ANGLE_RANGE,
			getHeight() / 2,
			size, size
		);
		
		RectF centerRectF = newRectF(
			getPaddingLeft() + (getMeasuredWidth() - getPaddingLeft() - getPaddingRight()) * CENTER / ANGLE_RANGE,
			getHeight() / 2,
			size, size
		);

		// The home marker is drawn first, so the centre marker covers it where they overlap.
		c.drawBitmap(mImageHome, null, homeRectF, null);
		c.drawBitmap(mImageCenter, null, centerRectF, null);
	}
	
	public int getDegree() {
		return super.getProgress() - CENTER;
	}
	
	public void setDegree(int deg) {
		// For example, setDegree(-30) sets progress 110.
		setProgress(deg + CENTER);
	}

	public void setHome(int home) {
		// Out-of-range values are clamped, e.g. 200 becomes 140 and -300 becomes -140.
		if (home > CENTER)
			mHome = CENTER;
		else if (home < -CENTER)
			mHome = -CENTER;
		else
			mHome = home;
		invalidate();
	}
	
	/**
	 * Returns a rectangle of the given size centred on (x, y).
	 */
	private RectF newRectF(float x, float y, float width, float height) {
		return new RectF(
            x - width / 2,
            y - height / 2,
            x + width / 2,
            y + height / 2
        );
	}
}
