/*
 * Feeds each frame's interpolated time to the FlareView set by setFlareView and leaves the
 * Transformation untouched.
 */
package com.solveren.View;

import android.view.animation.Animation;
import android.view.animation.Transformation;

public class FlareAnimation extends Animation{
	private FlareView mFlareView;
	
	@Override 
	protected void applyTransformation(float interpolatedTime, Transformation t){
		mFlareView.setPos(interpolatedTime);
	}

	public void setFlareView(FlareView flareView){
		mFlareView = flareView;
	}
}
