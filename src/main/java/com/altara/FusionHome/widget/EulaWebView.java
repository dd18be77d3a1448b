/*
 * A WebView for showing an agreement that reports when the reader reaches its end. All three
 * constructors enable JavaScript so the same settings apply however the view is inflated or
 * created. A listener registered through setOnOverScrollListener is called from onOverScrolled.
 */
package com.altara.FusionHome.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.WebView;

public class EulaWebView extends WebView {
    private static final String TAG = "EulaWebView";
    /**
     * Null until a listener is set; over-scrolls are then ignored.
     */
    private OnOverScrolledListener mOverScrolledListener;
    public EulaWebView(Context context) {
        super(context);
        getSettings().setJavaScriptEnabled(true);
        Log.d(TAG, "EulaWebView(Context context)");
    }
    public EulaWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getSettings().setJavaScriptEnabled(true);
        Log.d(TAG, "EulaWebView(Context context, AttributeSet attrs)");
    }
    public EulaWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        getSettings().setJavaScriptEnabled(true);
        Log.d(TAG, "EulaWebView(Context context, AttributeSet attrs, int defStyleAttr)");
    }

    public void setOnOverScrollListener(OnOverScrolledListener l){
        mOverScrolledListener = l;
    }

    /**
     * A vertical over-scroll away from the top (scrollY above 0) is at the bottom: the end of the
     * agreement was reached.
     */
    @Override
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
        // This fires on every qualifying over-scroll event, so the listener may be called more
        // than once.
        if (clampedY && scrollY > 0 && mOverScrolledListener != null) {
            mOverScrolledListener.onAgreementReaded();
        }
    }

    /**
     * Callback that the view invokes once its bottom-edge over-scroll condition is met.
     */
    public interface OnOverScrolledListener{
        public void onAgreementReaded();
    }
}
