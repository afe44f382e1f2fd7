/*
 * Shows traffic camera images for the location currently chosen in shared preferences. On each
 * resume the stored location string is compared with the last one seen, and only a change starts a
 * background thread that fetches the camera list; that thread posts listUpdater so the spinner is
 * filled on the UI thread. Picking a different camera in the spinner starts a second thread that
 * sizes and downloads the image, then posts imageUpdater to show it. Both worker threads pass
 * their results back through the camListAdapter and camImage fields, which the posted runnables
 * read. The saved places list is read in onCreate and written back in onStop.
 */
package com.solveren.Weather.activities;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.solveren.Weather.R;
import com.solveren.Weather.data.trafficcameras.CamListAdapter;
import com.solveren.Weather.data.trafficcameras.Camera;
import com.solveren.Weather.data.trafficcameras.CameraHandler;
import com.solveren.Weather.utils.StringLocation;
import com.solveren.Weather.utils.StringPlaces;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

public class TrafficCameraDisplayActivity extends Activity
{
	/**
	 * Places list parsed from the saved preference in initData and serialized back in savePrefs;
	 * no other code here changes it.
	 */
	private StringPlaces mStringPlaces;
	private SharedPreferences mPrefs;
	private StringLocation currentLoc;
	private TextView bottomMessage;
	private Spinner camChooser;
	private ProgressBar progBar;
	private CamListAdapter camListAdapter;
	private ImageView imgView;
	/**
	 * Camera shown now; set by the spinner listener and read by the image thread to build the
	 * download URL.
	 */
	private Camera currentCamera;
	/**
	 * Written by the image download thread, then read on the UI thread by imageUpdater; null when
	 * the download or decode fails.
	 */
	private Bitmap camImage;
	/**
	 * Last location preference string seen; null until the first onResume, which forces the first
	 * camera load.
	 */
	private String currentLocStr;
	
	//
	// Activity lifecycle methods
	//
	
	@Override
    public void onCreate(Bundle inState) 
    {
        super.onCreate(inState);
        setContentView(R.layout.camera_display);
        
        // Must run before onResume, which reads mPrefs.
        initData();

        setTitle(R.string.title_cameras);
        
        camChooser = (Spinner)findViewById(R.id.cam_chooser);
        camChooser.setOnItemSelectedListener(new CameraChooserListener());
        
        progBar = (ProgressBar)findViewById(R.id.camera_progress);
        // Indeterminate because neither download reports progress; the bar is only shown and
        // hidden.
        progBar.setIndeterminate(true);
        
        bottomMessage = (TextView)findViewById(R.id.camera_bottom_message);
        
        imgView = (ImageView)findViewById(R.id.camera_image);
    }
       
	@Override
	protected void onResume() 
	{
        super.onResume();
		
        //if our current location has changed, reload the cameras
        String newLocStr = mPrefs.getString(WeatherConstants.PREF_CURRENT_LOCATION, 
        		getResources().getString(R.string.start_location));
        
        // Example: on the first resume currentLocStr is null, so cameras load; coming back with
        // the same string skips the reload and keeps the current spinner and image.
        if ((currentLocStr == null) || (!currentLocStr.equals(newLocStr)))
        {
        	currentLocStr = newLocStr;
        	StringLocation newLoc = new StringLocation();
        	newLoc.ParsePreferenceLocation(newLocStr);
        	this.currentLoc = newLoc;
    		
    		TextView locNameView = (TextView)findViewById(R.id.loc_name);
            locNameView.setText(this.currentLoc.getDisplayName());
            
        	getCameras(this.currentLoc);
        }
	}
	
	@Override
	protected void onPause() 
	{
        super.onPause();
	}
	
	@Override
	protected void onStop() 
	{
		// Saves the places list before the superclass stop, so it is written every time the
		// activity stops.
		savePrefs();
	    super.onStop();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean toReturn;
		
		// Back is consumed here: result code 101, the same value as ACTIVITY_MAP, is set before
		// finish so the caller receives it, and returning true skips the default back handling.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			setResult(101);
			finish();
			toReturn = true;
		}
		else
		{
			toReturn = super.onKeyDown(keyCode, event);
		}
		
		return toReturn;
	}
	
	//
	// Private methods
	//
	
	private void initData()
	{
        mPrefs = getSharedPreferences(WeatherConstants.PREF_NAME, MODE_PRIVATE);
        mStringPlaces = new StringPlaces(mPrefs.getString(WeatherConstants.PREF_MYLOCATIONS, ""), true);		
	}
	
	private void savePrefs()
	{
		SharedPreferences.Editor editor = mPrefs.edit();
        editor.putString(WeatherConstants.PREF_MYLOCATIONS, mStringPlaces.getPreferencesString());
        editor.commit();        		
	}
	
	public void search()
	{	
	}
	
	public void getMyLocation()
	{
	}

	/**
	 * Created when the activity is constructed, so it is bound to that thread's looper; worker
	 * threads post to it so the spinner is only touched on the UI thread.
	 */
	final Handler listRetrievalHandler = new Handler();	

    final Runnable listUpdater = new Runnable() 
    {
        public void run() 
        {
        	// An empty or missing list hides the spinner and shows the no-cameras message instead
        	// of the attribution.
        	if ((camListAdapter != null) && (!camListAdapter.isEmpty()))
        	{
        		camChooser.setAdapter(camListAdapter);
        		camChooser.setVisibility(View.VISIBLE);
	            bottomMessage.setText(getResources().getText(R.string.traffic_cam_weatherbonk_attribution));	    	            		
        	}
        	else
        	{
        		bottomMessage.setText(getResources().getText(R.string.traffic_cam_no_cameras));
        		camChooser.setVisibility(View.INVISIBLE);
        	}
        		
        	camListAdapter.notifyDataSetChanged();

        	progBar.setVisibility(View.INVISIBLE);
        }
    };    
    
    final Handler imageRetrievalHandler = new Handler();	

    final Runnable imageUpdater = new Runnable() 
    {
        public void run() 
        {
        	try
        	{
        		TextView camAttrib = (TextView)findViewById(R.id.camera_attribution);
        		
        		// Needs both a camera and a decoded bitmap; a failed download leaves camImage null
        		// and shows the no-image message.
        		if ((currentCamera != null) && (camImage != null))
        		{
        			camAttrib.setText(currentCamera.getAttribution());
        			camAttrib.setVisibility(View.VISIBLE);
        			imgView.setImageBitmap(camImage);
        			imgView.setVisibility(View.VISIBLE);
        		}
        		else
        		{
        			camAttrib.setVisibility(View.INVISIBLE);
        			imgView.setVisibility(View.INVISIBLE);
        			bottomMessage.setText(getResources().getText(R.string.traffic_cam_no_image_available));	    	            		
        		}
        	}
        	catch(Throwable t)
        	{
        		
        	}
        	finally
        	{
        		// Runs even if updating the views throws, so the bar shown in loadCameraImage is
        		// hidden either way.
        		progBar.setVisibility(View.INVISIBLE);        		
        	}
        }
    };
    
	private void loadCameraImage()
	{
		// Shown on the UI thread before the download thread starts; imageUpdater hides it.
		progBar.setVisibility(View.VISIBLE);
		
        Thread t = new Thread() 
        {
        	public void run() 
        	{      	    		
        		//fit a 1.3 aspect ratio image inside the view
        		double height = imgView.getHeight();
        		double width = imgView.getWidth();
        		
        		// Example: a 400x400 view gives 400*1.3=520 > 400, so height becomes about 307 and
        		// width stays 400; an 800x400 view gives 520 <= 800, so width becomes 520 and
        		// height stays 400.
        		if ((height * 1.3) > width)
        		{
        			height = width / 1.3;
        		}
        		else
        		{
            		width = height * 1.3;	        			
        		}
        		
        		// The size is added after '&', which assumes the camera URL already carries a
        		// query string; both dimensions are truncated to ints.
        		String camUri = currentCamera.getImageUrl() + "&thumbWidth=" + 
        			(int)width + "&thumbHeight=" + (int)height;
        			
        		Log.d("trafficCam", camUri);
        			
        		camImage = getImageBitmap(camUri);
        		
        		// The bitmap travels back through the camImage field and is shown on the UI
        		// thread.
        		imageRetrievalHandler.post(imageUpdater);
        	}
        };
    
        t.start();		
	}
	
	/**
	 * Opens the URL, decodes the whole stream through a 24 KiB buffer, and returns null if any
	 * step throws or the data can't be decoded; it blocks, so it is only called from the image
	 * thread.
	 */
	private Bitmap getImageBitmap(String url) 
    {
        Bitmap bm = null;
        
        try 
        {
            URL aURL = new URL(url);
            URLConnection conn = aURL.openConnection();
            conn.connect();
            InputStream is = conn.getInputStream();
            BufferedInputStream bis = new BufferedInputStream(is, 24576);
            bm = BitmapFactory.decodeStream(bis);
            bis.close();
            is.close();
        } 
        catch (Exception e) 
        {
        	Log.e(this.getClass().getName(), "Error getting camera image", e);
        }
        
        return bm;
    }
	
	/**
	 * Fetches cameras for loc off the UI thread; the new adapter replaces camListAdapter, and
	 * listUpdater attaches it to the spinner once posted.
	 */
	private void getCameras(final StringLocation loc)
	{				
        progBar.setVisibility(View.VISIBLE);
        bottomMessage.setText(getResources().getText(R.string.traffic_cam_loading));
        
        Thread t = new Thread() 
        {
        	public void run() 
        	{
        		final List<Camera> camList = CameraHandler.getCamerasForLocation(loc);
        			        		
        		camListAdapter = 
        			new CamListAdapter(getBaseContext(), android.R.layout.simple_spinner_item, 
        					camList);

        		camListAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        		
        		listRetrievalHandler.post(listUpdater);
        	}
        };
    
        t.start();		
	}
  
	/**
	 * Setting a new adapter can fire a selection; the image reloads only when the chosen camera's
	 * id differs from the current one, so picking the same camera again does nothing.
	 */
	class CameraChooserListener implements AdapterView.OnItemSelectedListener
	{
		public void onItemSelected(AdapterView<?> parent, View selectedItemView, 
				int position, long id) 
		{			
			Camera newCamera = (Camera)parent.getItemAtPosition(position);
			
			if (((newCamera != null)) && 
					((currentCamera == null) || (!currentCamera.getId().equals(newCamera.getId()))))
			{
				currentCamera = newCamera;
				loadCameraImage();
			}
		}

		public void onNothingSelected(AdapterView<?> parent) 
		{
		}
	}
	
}
