/*
 * A ListView that also watches for sideways flings and uses them to switch locations in the
 * hosting WeatherTabActivity. Every touch goes both to a GestureDetector and to the normal list
 * handling. Vertical scrolling and item taps keep working while horizontal flings move to the next
 * or previous location.
 */
package com.solveren.View;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ListView;

import com.solveren.Weather.activities.WeatherTabActivity;

public class ListViewWithSideSwipe extends ListView {
	
	GestureDetector mGestureDetector;
	
	public ListViewWithSideSwipe(Context context) {
		super(context);
		initGestureDetector();
	}
	
	public ListViewWithSideSwipe(Context context, AttributeSet attrs) {
		super(context, attrs);
		initGestureDetector();
	}
	
	public ListViewWithSideSwipe(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs,defStyle);
		initGestureDetector();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// The detector's return value is ignored, so the list still processes every event.
		mGestureDetector.onTouchEvent(ev);
		return super.onTouchEvent(ev);
	}
	
	private void initGestureDetector() {
		super.setItemsCanFocus(false);
		
		mGestureDetector = new GestureDetector(new GestureDetector.SimpleOnGestureListener(){
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2,
					float velocityX, float velocityY) {
				boolean result = false;
				
				// Only mostly horizontal flings count. For example, velocityX -1200 with velocityY
				// 300 calls nextLocation, and velocityX 800 calls previousLocation.
				if (Math.abs(velocityX) > Math.abs(velocityY)) {
					// The view must be hosted directly by a WeatherTabActivity, because any other
					// context makes this cast throw.
					WeatherTabActivity loc = (WeatherTabActivity) getContext();
					if (velocityX < 0)
						loc.nextLocation();
					if (velocityX > 0)
						loc.previousLocation();
					result = true;
				}
				return result;
			}
		});
	}
}
