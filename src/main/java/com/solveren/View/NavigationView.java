/*
 * Draws a centred row of page-indicator images, with a dot at index mCurrent and a ring at every
 * other index. The slots are spaced by the ring width plus 2 pixels. setCount and onSizeChanged
 * both recompute the left padding from the current width. setCurrent only stores the index, so
 * callers must request a redraw themselves.
 */
package com.solveren.View;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;

import com.solveren.Weather.R;

public class NavigationView extends View {
	private Paint mPaint = new Paint();

	private Bitmap mCurrentImage;
	private Bitmap mNotCurrentImage;
	/**
	 * The number of slots drawn, set only through setCount.
	 */
	private int mCount;
	private int mCurrent;
	private int mLeftPadWidth;
	private int mBitmapWidth;

	public NavigationView(Context context) {
        super(context);
        init(context);
    }

    public NavigationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public NavigationView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public void setCount(int count) {
    	mCount = count;
    	// For example, width 320, a ring 14 wide (slot 16) and count 5 give (320-80)/2 = 120, so
    	// the dots start at 120, 136, … 184. Before layout the width is 0, which gives a negative
    	// pad until onSizeChanged recomputes it.
    	mLeftPadWidth = (getWidth()-(mBitmapWidth*count))/2;
    }
    
    public void setCurrent(int current) {
    	mCurrent = current;
    }
    
    private void init(Context context) {
    	try{
	    	mCurrentImage = ((BitmapDrawable) context.getResources().getDrawable(R.drawable.dot)).getBitmap();
	    	mNotCurrentImage = ((BitmapDrawable) context.getResources().getDrawable(R.drawable.ring)).getBitmap();
	    	// The extra 2 pixels put a gap between neighbouring indicators.
	    	mBitmapWidth = mNotCurrentImage.getWidth()+2;
    	}
    	catch(Throwable e) {
    	}
    }

    @Override
    protected void onDraw(Canvas canvas) {
        try{
    	for (int i = 0 ; i < mCount ; i++) {
    		// An mCurrent outside 0..mCount-1 matches no slot, so every slot is drawn as a ring.
    		if (i==mCurrent)
    			canvas.drawBitmap(mCurrentImage, mLeftPadWidth+(mBitmapWidth*i), 0, mPaint);
    		else 
    			canvas.drawBitmap(mNotCurrentImage, mLeftPadWidth+(mBitmapWidth*i), 0, mPaint);
        } }
      catch(Throwable e) {
      }
        super.onDraw(canvas);
    }
    
    protected void onSizeChanged (int w, int h, int oldw, int oldh) {
    	mBitmapWidth = mNotCurrentImage.getWidth()+2;
    	// Re-centres the row for the new width.
    	mLeftPadWidth = (getWidth()-(mBitmapWidth*mCount))/2;
    	super.onSizeChanged(w, h, oldw, oldh);
    }

}
