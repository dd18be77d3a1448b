// Stand-in for com.baoyz.widget.PullRefreshLayout, handed on to the support library's SwipeRefreshLayout.
package com.baoyz.widget;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;

/**
 * setColorSchemeColors(int...) and setRefreshing(boolean) are SwipeRefreshLayout's.
 */
public class PullRefreshLayout extends SwipeRefreshLayout {

	public interface OnRefreshListener {
		void onRefresh();
	}

	public PullRefreshLayout(Context context) {
		super(context);
	}

	public PullRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Refresh is driven by SwipeRefreshLayout's gesture and spinner here, unlike the library's
	 * class, which is its own ViewGroup.
	 */
	public void setOnRefreshListener(final OnRefreshListener listener) {
		super.setOnRefreshListener(listener == null ? null : new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				listener.onRefresh();
			}
		});
	}
}
