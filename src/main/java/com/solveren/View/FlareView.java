/*
 * Animates a highlight sweep that shows only through a mask bitmap. init loads the highlight and
 * mask bitmaps and allocates the offscreen mBmp. startAnimation hands the view to a
 * FlareAnimation, which calls setPos on each frame to recomposite mBmp. onDraw then stretches mBmp
 * into mRect. The two Paints and mRect are static, so every FlareView shares them, and mRect
 * follows whichever instance last changed size.
 */
package com.solveren.View;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Xfermode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;

import com.solveren.Weather.R;

public class FlareView extends View{
	/**
	 * Shared compositing paint whose transfer mode is switched before each draw in setPos.
	 */
	private static Paint mPaint = new Paint();
	private float pos;
	private static Paint mDrawPaint = new Paint();
	
	private static final Xfermode _xferSrcOver = new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER);
	private static final Xfermode _xferSrcIn = new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);
	
	private Bitmap mask = null;
	private Bitmap highlight = null;
	private Bitmap mBmp = null;
	
	/**
	 * Static, so one instance's onSizeChanged also changes the target rectangle for every other
	 * FlareView.
	 */
	private static Rect mRect = null;

	public FlareView(Context context){
		super(context);
		init(context);
    }
	
	public FlareView(Context context, AttributeSet attrs){
		super(context, attrs);
		init(context);
	}
	
    public FlareView(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
        init(context);
    }
    
    private void init(Context context){
    	try {
	    	highlight = ((BitmapDrawable) context.getResources().getDrawable(R.drawable.bg_highlight)).getBitmap();
	    	mask = ((BitmapDrawable) context.getResources().getDrawable(R.drawable.bg_highlight_mask)).getBitmap();
	    	// ARGB_8888 keeps an alpha channel, which the SRC_IN masking step in setPos relies on.
	    	mBmp = Bitmap.createBitmap(mask.getWidth(), mask.getHeight(), Bitmap.Config.ARGB_8888);
	    	mDrawPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
	    	mDrawPaint.setFilterBitmap(true);
    	}
    	catch (Throwable t) {
    		Log.d("FlareView", "init:" + t.toString());
    	}
    	pos = 0.0f;
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
    	// Nothing is drawn until setPos or onSizeChanged has created mRect and init has created
    	// mBmp.
    	if (mBmp != null && mRect != null && mDrawPaint != null) {
    		canvas.drawBitmap(mBmp, null, mRect, mDrawPaint);
    	}
        super.onDraw(canvas);
    }
    

    @Override
    protected boolean verifyDrawable(Drawable who) {
        // Returning true for any drawable lets invalidation from any Drawable redraw this view.
        return true;
    }

    @Override
	public void startAnimation(Animation animation){
		// Only a FlareAnimation may be passed here, because any other Animation type makes this
		// cast throw.
		FlareAnimation fa = (FlareAnimation) animation;
		fa.setFlareView(this);
		super.startAnimation(animation);
	}

    public void setPos(float percentage){
    	try {
	    	if (mRect == null) {
	    		// This is a fallback when a frame arrives before onSizeChanged has sized the
	    		// shared rectangle.
	    		mRect = new Rect(0, 0, getWidth(), getHeight());
	    	}
	    	
	    	if (mBmp != null && highlight != null && mask != null) {
		    	pos = percentage;
		    	int hightlightWidth = highlight.getWidth();
		    	int maskWidth = mask.getWidth();
		    	// Two copies of the highlight move from the edges toward the centre. With mask
		    	// width 400, highlight width 100 and pos 0, the copies sit at -50 and 350, centred
		    	// on the edges. At pos 0.5 they sit at 50 and 250, and at pos 1 both sit at 150.
		    	float position1 = ((pos * maskWidth )/2)-hightlightWidth /2;
		    	float position2 = (maskWidth - (pos * maskWidth )/2)-hightlightWidth /2;
		    	
		    	// Clearing the bitmap first stops earlier frames' highlights from building up.
		    	mBmp.eraseColor(0);
		    	Canvas c = new Canvas(mBmp);
		        mPaint.setXfermode(_xferSrcOver);
		        c.drawBitmap(highlight, position1, 0, mPaint);
		        mPaint.setXfermode(_xferSrcOver);
		        c.drawBitmap(highlight, position2, 0, mPaint);
		        // SRC_IN keeps the mask's pixels only where the highlights left alpha, so the
		        // beams appear only inside the mask's shape.
		        mPaint.setXfermode(_xferSrcIn);
		        c.drawBitmap(mask, 0, 0, mPaint);
	    	}
    	}
    	catch (Throwable t){
    		Log.d("FlareView", "setPosError:" + t.toString());
    	}
    }

    protected void onSizeChanged (int w, int h, int oldw, int oldh) {
    	try {
	    	// Replaces the static rectangle shared by every instance.
	    	mRect = new Rect(0, 0, w, h);
    	} catch (Throwable t) {
    		Log.d("FlareView", "onSizeChanged:" + t.toString());
    	}
    	super.onSizeChanged(w, h, oldw, oldh);
    }

}
