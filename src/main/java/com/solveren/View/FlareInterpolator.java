/*
 * Maps progress linearly from 0 to 1 at x = 0.66. After that it falls from about 0.67 down to 0.5
 * at x = 1.
 */
package com.solveren.View;

import android.view.animation.Interpolator;

public class FlareInterpolator implements Interpolator {
	
	// Rises linearly up to 0.66, then decreases
	public float getInterpolation(float x) {
        if (x < .66){
        	return (float) (x/.66);
        }
        else{
        	return 1.0f - (x/2);
        }
    }
}
