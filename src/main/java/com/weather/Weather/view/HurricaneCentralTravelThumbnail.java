/*
 * A FrameLayout tile that inflates a thumbnail layout and opens one of two map activities when
 * tapped. The index given at construction decides both the picture and the target. Index 1 shows
 * the travel image and text and launches TravelMapActivity. Any other value keeps the layout's
 * default image and launches HurricaneCentralMapActivity. The hosting context must be an Activity.
 */
package com.weather.Weather.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.solveren.Weather.R;
import com.weather.Weather.maps.interactive.HurricaneCentralMapActivity;
import com.weather.Weather.maps.interactive.TravelMapActivity;

/**
 * 
 * View for a hurricane central thumbnail image.
 *
 */
public class HurricaneCentralTravelThumbnail extends FrameLayout implements View.OnClickListener {
	
    private final ImageView thumbnailImageView;
    private final TextView thumbnailNameView;
    /**
     * Cast when the view is created, so a context that is not an Activity throws
     * ClassCastException.
     */
    private final Activity activity = (Activity) getContext();
	
    /**
     * 1 selects the travel tile; any other value selects the hurricane tile.
     */
    int thumbnailIndex = 0;
    
	/**
	 * Constructor that takes the context.
	 */
	public HurricaneCentralTravelThumbnail(Context context) {
		
		super(context);
		// Inflated without a parent and then added, so findViewById on this frame finds the
		// children.
		View view = inflate(context, R.layout.hurricane_central_travel_thumbnail_drawable, null);
		addView(view);
		
        thumbnailImageView = (ImageView) findViewById(R.id.tileView);
        thumbnailNameView = (TextView) findViewById(R.id.tileTextView);
        
        if (thumbnailIndex == 1) {
            thumbnailImageView.setImageResource(R.drawable.travel);
            thumbnailNameView.setText(getResources().getString(R.string.travel_text));
        }
        setOnClickListener(this);
		
	}
	
	//thumbnailIndex refers to which picture to show
	public HurricaneCentralTravelThumbnail(Context context, int index) {
		
		super(context);
		// Set before inflation so that the index check below sees the caller's value.
		this.thumbnailIndex = index;
		
		View view = inflate(context, R.layout.hurricane_central_travel_thumbnail_drawable, null);
		addView(view);

		thumbnailImageView = (ImageView) findViewById(R.id.tileView);
		thumbnailNameView = (TextView) findViewById(R.id.tileTextView);
		
		if (this.thumbnailIndex == 1) {
			thumbnailImageView.setImageResource(R.drawable.travel);
			thumbnailNameView.setText(getResources().getString(R.string.travel_text));
		}
		setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		
		// The chosen activity is started from the hosting activity captured at construction.
		if (thumbnailIndex == 1) {
			final Intent intent = new Intent(activity, TravelMapActivity.class);
			activity.startActivity(intent);
		} else {
			final Intent intent = new Intent(activity, HurricaneCentralMapActivity.class);
            activity.startActivity(intent);
		}
	}

}
