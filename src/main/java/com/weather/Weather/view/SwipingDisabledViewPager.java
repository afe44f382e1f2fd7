package com.weather.Weather.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager whose swiping between pages can be turned off, for while a panel covers it.
 */
public class SwipingDisabledViewPager extends ViewPager {

	private boolean pagingEnabled = true;

	public SwipingDisabledViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setPagingEnabled(boolean enabled) {
		pagingEnabled = enabled;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// While paging is off, touches are not consumed and pages can change only from code.
		return pagingEnabled && super.onTouchEvent(event);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// Not intercepting leaves the child views their own touches while paging is off.
		return pagingEnabled && super.onInterceptTouchEvent(event);
	}
}
