package com.weather.Weather.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.weather.Weather.activity.WeatherController;

/**
 *The DummyView extends View and is used to detect gestures such as a swipe (fling) action by the user.
 *
 *To make the dummy view a part of any layout, add <com.weather.Weather.view.DummyView android:id="@+id/dummy_gesture_container" ></com.weather.Weather.view.DummyView> tag to the view
 *
 *A rightward fling closes the hosting WeatherController as if back was pressed.
 *
 */
public class DummyView extends View {

	private static final String TAG = "DummyView";

	GestureDetector mGestureDetector;
	private int mMinimumVelocity;
	private int mFlingDistance;
	private static final int MIN_DISTANCE_FOR_FLING = 50;  // dips
	private static final int MIN_FLING_VELOCITY = 400; // dips

	public DummyView(Context context) {
		
		super(context);
		// Gesture setup is skipped in the layout editor preview, so the detector stays null there.
		// Both touch methods check for null.
		if(!isInEditMode()){
			initGestureDetector(context);
		}
	}
	
	public DummyView(Context context, AttributeSet attrs) {
		super(context, attrs);
		if(!isInEditMode()){
			initGestureDetector(context);
		}
	}

    public DummyView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if(!isInEditMode()){
			initGestureDetector(context);
		}
    }

	@Override
	public boolean onTouchEvent(MotionEvent ev) {

		Log.d(TAG, "X is: " + ev.getX());
		// The detector already received this event in dispatchTouchEvent.
		super.onTouchEvent(ev);

		// Consume the event so the rest of the gesture is delivered to this view.
		return true;

	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		Log.i(TAG, "in dispatchTouchEvent");
		boolean ret = true;
		// A gesture the detector consumes is not passed on to the normal dispatch.
		if(mGestureDetector != null && mGestureDetector.onTouchEvent(event)){
			ret = true;
			Log.i(TAG, "in dispatchTouchEvent onTouchEvent is true");   			
		}
		else{			
			Log.i(TAG, "in dispatchTouchEvent onTouchEvent is false");
			ret = super.dispatchTouchEvent(event);   			
		}
		return ret;
	}

	private void initGestureDetector(Context context) {
		final float density = context.getResources().getDisplayMetrics().density;
		// The dip thresholds are converted to pixels: at density 2.0, 400 dips/s becomes 800 px/s
		// and 50 dips becomes 100 px.
		final float velocityDensity = MIN_FLING_VELOCITY*density;

		
		mMinimumVelocity = (int)velocityDensity;
		final float flingDensity = MIN_DISTANCE_FOR_FLING*density;
		
		mFlingDistance = (int)flingDensity;
		
		mGestureDetector = new GestureDetector(new GestureDetector.SimpleOnGestureListener(){
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,  float velocityY) {

				Log.d(TAG, "vx" + velocityX + " vy" + velocityY);

				// Only a mostly horizontal fling to the right counts
				if ((Math.abs(velocityX) > Math.abs(velocityY)) && (velocityX > 0.0f) ) {
					Log.i(TAG, "velocityX: " + velocityX + " velocityY: " + velocityY);

					// The start event can be null, so both events are checked before their
					// positions are read.
					if(e1 != null && e2 != null ) {
						// The fling must pass both the pixel distance and the pixel velocity
						// thresholds.
						if((Math.abs(e1.getX() - e2.getX())> (mFlingDistance))&& (Math.abs(velocityX) > mMinimumVelocity)) {
		                	Log.i(TAG, "onFling");
		                	Log.i(TAG, "e1.getX: " + e1.getX() + " e2.getX: " + e2.getX()  +
			                		"diff is : " + Math.abs(e1.getX() - e2.getX()));
		                	Log.i(TAG, "mFlingDistance: " + mFlingDistance + " mMinimumVelocity: " + mMinimumVelocity);
		                	
		                	((WeatherController)getContext()).onBackPressed();
		                	return true;
						}
					} else {
						Log.i(TAG, "This could have crashed the app");
					}
				}

				return false;
			} 

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				Log.i(TAG, "closing onSingleTap");
				// Returning false leaves single taps unhandled by this view.
				return false;
			}
		});
	}
	
	/**
	 * Return the gesture detector of this view
	 * @return mGestureDetector
	 */
	public GestureDetector getGestureDetector(){
		return mGestureDetector;
	}

	
}
