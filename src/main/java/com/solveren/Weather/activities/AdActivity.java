/*
 * Displays or acts on an ad creative. The AdCallHandler it uses is taken from a static field of
 * the activity named by the CALLER byte extra. A creative that is not loaded, or is the default
 * creative, cancels at once. A non-expandable creative runs its action and finishes with that
 * result. An expandable creative shows its image, and each finger-up event goes to the handler's
 * doAction. Any result other than RESULT_CANCELED closes the activity.
 */
package com.solveren.Weather.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import com.solveren.Weather.data.ads.AdCallHandler;

/**
 * Shows an ad creative for the calling activity given in the CALLER extra.
 */
public class AdActivity extends Activity {
    /**
     * The extra carries one of the byte codes TABS to SEVERE, and it defaults to TABS when absent.
     */
    public static final String CALLER = "CALLER";
    public static final byte TABS = 1;
    public static final byte VIDEO = 2;
    public static final byte MAPS = 3;
    public static final byte SEVERE = 4;
    private AdCallHandler mAdCallHander;
    /**
     * Set by inIntent, cleared on every onResume, and read through isInIntent.
     */
    private boolean mInIntent;
    protected static final String IMAGEPATH = "ImagePath";
    @Override
    public void onCreate(Bundle icicle){
        super.onCreate(icicle);
        Intent i = getIntent();
        byte which = i.getByteExtra(CALLER, TABS);
        switch (which) {
        case TABS:
        	mAdCallHander = WeatherTabsActivity.mAdCallHandler;
        	break;
        case VIDEO:
        	mAdCallHander = twcVideoPlayer.mAdCallHander;
        	break;
        case MAPS:
        	mAdCallHander = WeatherMapActivity.mAdCallHander;
        	break;
        case SEVERE:
        	mAdCallHander = twcSWAActivity.mAdCallHander;
        	break;
        }
        // Only a loaded, non-default creative goes further; any other case ends with
        // RESULT_CANCELED.
        if(mAdCallHander.IsLoaded()&&!mAdCallHander.isDefaultCreative()){
	        if(!mAdCallHander.mExpandable){
	        	int rc = mAdCallHander.doNonExpandingAction(this);
	        	setResult(rc);
		        finish();  // For a non-expandable creative we do not use the activity
	        }
	        else{
	        	mAdCallHander.trackOpen(this);
		        // Android requires window features to be requested before setContentView, which is
		        // called below.
		        requestWindowFeature(Window.FEATURE_NO_TITLE);
		        String path = i.getStringExtra(IMAGEPATH);
		        ImageView iView = new ImageView(this);
	        	Bitmap bmp = null;
	        	// The image comes from the IMAGEPATH extra, then from a fixed fallback file, and
	        	// the activity cancels if neither decodes.
	        	if(path!=null) bmp = BitmapFactory.decodeFile(path);
	        	if (bmp == null) bmp = BitmapFactory.decodeFile("/data/data/com.solveren.Weather/files/twcAdDefaultCreative");
		        if(bmp!=null){
		        	// This crops off the collapsed portion at the bottom. For example, a 320x300
		        	// image with collapsed height 50 shows its top 250 rows. Math.max keeps at
		        	// least 1 row, because createBitmap needs a positive height.
		        	iView.setImageBitmap(Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), Math.max(bmp.getHeight()-mAdCallHander.mIntCollapsedHeight,1)));
		        	iView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT));
			        setContentView(iView);
		        }else {
		        	setResult(Activity.RESULT_CANCELED);
		    		finish();
		        }
	    	}
        }else{
        	setResult(Activity.RESULT_CANCELED);
        	finish();
        }
    }
	@Override
	protected void onResume() {
		super.onResume();
		// Returning to this activity always clears the in-intent flag.
		outOfIntent();
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		// Only ACTION_UP is passed on, so one tap produces one doAction call.
		if(e.getAction()!=MotionEvent.ACTION_UP) return super.onTouchEvent(e);
		float x = e.getX();
		float y = e.getY();
		int rc = mAdCallHander.doAction(x,y,this);
		// RESULT_CANCELED from doAction means the tap closes nothing and the creative stays open.
		if(rc!=Activity.RESULT_CANCELED){ // Close this activity with a result
			try {
			setResult(rc);
			finish();
			} catch(Throwable t){
				t.printStackTrace();
			}
		}
		return super.onTouchEvent(e);
	}
	public void inIntent(){
		mInIntent = true;
	}
	public void outOfIntent(){
		mInIntent = false;
	}
	public boolean isInIntent(){
		return mInIntent;
	}
}
