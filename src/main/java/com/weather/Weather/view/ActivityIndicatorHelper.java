package com.weather.Weather.view;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.solveren.Weather.R;

/**
 *This is a WeatherMobile Flagship Tab UI Helper Class used to display an Overlay Activity Indicator layered on the View passed in via the the parentlayout parameter.
 *The Overlay will be removed after the duration passed in.
 *<p>
 */
public class ActivityIndicatorHelper
{
    
    /**
     * Adds an indeterminate overlay to parentLayout and removes it after durationInMillis, with no
     * way to cancel it early. Each call adds its own overlay.
     */
    public static void displayActivityIndicator(final Activity parentActivity, final RelativeLayout parentLayout, final long durationInMillis)
    {
        LayoutInflater li = parentActivity.getLayoutInflater();
        // attachToRoot is false so the view gets layout params from parentLayout but is only
        // attached by the addView call below.
        final View progressBar = li.inflate(R.layout.activity_indicator, parentLayout, false);
        progressBar.setVisibility(View.VISIBLE);
        parentLayout.addView(progressBar);
        
        AsyncTask<String, Void, Object> displayProgressBar = new AsyncTask<String, Void, Object>()
        {
            @Override
            protected Object doInBackground(String... arg0)
            {
                try
                {
                    // The wait runs on a background thread so the UI thread is never blocked. An
                    // interrupt only ends the wait early, and the overlay is still removed.
                    Thread.sleep(durationInMillis);
                }
                catch (InterruptedException e)
                {
                    // nothing to do here
                }
                return null;
            }
            
            @Override
            protected void onPostExecute(Object o)
            {
                // onPostExecute runs on the UI thread, which is required for removing a view.
                parentLayout.removeView(progressBar);
               
                super.onPostExecute(o);
            }
        };
        displayProgressBar.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
    }
}
