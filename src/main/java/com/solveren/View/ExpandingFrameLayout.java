/*
 * Makes a FrameLayout inside a ListView at least about a third as tall as that list. onMeasure
 * first measures normally, then raises only the height. The width from the normal pass is kept.
 */
package com.solveren.View;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;
import android.widget.ListView;

public class ExpandingFrameLayout extends FrameLayout {
	private static final String TAG = "ExpandingFrameLayout";

	public ExpandingFrameLayout(Context context) {
        super(context);
    }

    public ExpandingFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExpandingFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    @Override
    protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec) {
    	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    	
    	// The parent must be a ListView or null, because any other parent makes this cast throw.
    	ListView parent = (ListView) getParent();
    	
    	Log.d(TAG, "onMeasure");
    	if (parent != null) {
    		// Take at least a third of the parent list's height
    		Log.d(TAG, "onMeasure:" + (parent.getHeight()/3-1) + "," + getMeasuredHeight());
    		// For example, a list 900 pixels tall gives 900/3-1 = 299, so content measured at 200
    		// becomes 299 while content at 400 stays 400. Before the list is laid out its height
    		// is 0, which gives -1, so the normal measurement wins.
    		int height = Math.max(parent.getHeight()/3-1, getMeasuredHeight());
    		this.setMeasuredDimension(getMeasuredWidth(), height);
    	}
    }
}
