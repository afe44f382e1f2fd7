/*
 * Preference row built in code: a fixed-width logo image followed by a bold, right-aligned,
 * auto-linked text label that fills the rest of the width.
 */
package com.weather.Weather.view;

import android.content.Context;
import android.graphics.Typeface;
import android.preference.Preference;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solveren.Weather.R;

public class GAFilmPreference extends Preference {

	public GAFilmPreference(Context context) {
		super(context);
	}

	public GAFilmPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GAFilmPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Builds the row in code on each call instead of inflating a layout; padding and sizes are raw
	 * pixel values.
	 */
	@Override
	protected View onCreateView(ViewGroup parent) {

		LinearLayout layout = new LinearLayout(getContext());
		layout.setPadding(15, 5, 10, 5);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		LinearLayout.LayoutParams dayNameLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		dayNameLayoutParams.gravity = 0x0015;
		// Weight 1 gives the text all the width left after the 80-pixel image.
		dayNameLayoutParams.weight = 1;
		
		LinearLayout.LayoutParams imageLayoutParams = new LinearLayout.LayoutParams(80, LinearLayout.LayoutParams.WRAP_CONTENT);
		imageLayoutParams.gravity = 0x0003;

		TextView priceTextView = new TextView(getContext());
		priceTextView.setText(R.string.gafilm);
		priceTextView.setTextSize(18);
		// Linkify.ALL makes web addresses, email addresses, phone numbers and map addresses in the
		// label tappable.
		priceTextView.setAutoLinkMask(Linkify.ALL);
		priceTextView.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
		priceTextView.setGravity(Gravity.RIGHT);
		priceTextView.setLayoutParams(dayNameLayoutParams);
		
		ImageView iview =new ImageView(getContext());
		iview.setImageResource(R.drawable.gafilmlogo);
		iview.setLayoutParams(imageLayoutParams);
		// The image is added first so that it sits on the left in the horizontal layout.
		layout.addView(iview);
		layout.addView(priceTextView);

		return layout;
	}
}
