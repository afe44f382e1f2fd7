/*
 * Shows and hides an expandable detail panel (the description2 layout in the host Activity) with
 * scale animations, and fills the current-conditions widgets from a combined weather response.
 * onAttachedToWindow wires click listeners on several Activity views, and all of them go through
 * toggleExpanded; it then snaps the panel to its contracted scale at once. The isExpanded flag is
 * the shared state: each toggle picks contract or expand from it and flips it. closeNowView and
 * dataUpdated post their work with runOnUiThread. The Context is cast to Activity, and every
 * widget is looked up in that Activity's window rather than among this layout's children.
 */
package com.weather.Weather.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.text.Html;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solveren.Weather.R;
import com.weather.Weather.dag.ComboWeatherResponse;
import com.weather.Weather.dag.WeatherType;
import com.weather.Weather.dfpp.ads.TwcCfgBeacons;
import com.weather.Weather.util.DataConverter;
import com.weather.Weather.weatherconnections.CurrentConditions;
import com.weather.Weather.weatherconnections.DailyForecast;
import com.weather.Weather.weatherconnections.SunriseSunset;
import com.weather.Weather.weatherconnections.Wwir;

public class ExpandedNowView extends RelativeLayout
{
    private static final String TAG = "ExpandedNowView";
    /**
     * True while the panel is shown; only toggleExpanded flips it, and onAttachedToWindow resets
     * it to false.
     */
    boolean isExpanded;

    public ExpandedNowView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.isExpanded = false;

        // Tapping this layout only contracts an open panel; it never expands it.
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "Clicked on expanded");
                if (isExpanded)
                {
                    toggleExpanded();
                }
            }
        });
    }

    @Override
    public void onAttachedToWindow() {
        final Activity activity = (Activity)getContext();

        LinearLayout circleRect = (LinearLayout) activity.findViewById(R.id.circle_rect);
        final LinearLayout description2 = (LinearLayout) ((Activity) getContext()).findViewById(R.id.description2);
        // The panel starts hidden so the view attaches contracted; toggleExpanded makes it visible
        // again before expanding.
        description2.setVisibility(GONE);

        // circle_rect and circle_with_corner toggle in both directions, while the contract and
        // expand indicators below each act in only one state.
        circleRect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "Clicked on circle");
                toggleExpanded();
            }
        });
        ImageView circleWithCorner = (ImageView) activity.findViewById(R.id.circle_with_corner);

        circleWithCorner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "Clicked on circle with corner");
                toggleExpanded();
            }
        });

        ImageView contractImage = (ImageView) activity.findViewById(R.id.contract_indicator);

        contractImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "Clicked on contract");
                if (isExpanded)
                {
                    toggleExpanded();
                }
            }
        });

        ImageView expandImage = (ImageView) activity.findViewById(R.id.expand_indicator);

        expandImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "Clicked on expand image");
                if (!isExpanded)
                {
                    toggleExpanded();
                }
            }
        });

        LinearLayout linearLayout = (LinearLayout) activity.findViewById(R.id.description2);

        // Tapping the open panel itself closes it.
        linearLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Log.d(TAG, "Clicked on description2");
                if (isExpanded)
                {
                    toggleExpanded();
                }
            }
        });

            Resources res = getContext().getResources();
        Animation        anim;

        // Scale factors come from integer resources, so they are whole numbers; pivot 0,0 is the
        // panel's top-left corner in pixels.
        anim = new ScaleAnimation(res.getInteger(R.integer.toXContract), res.getInteger(R.integer.toXContract),
                                  res.getInteger(R.integer.toYContract), res.getInteger(R.integer.toYContract), 0, 0);
        // Zero duration with fill-after applies the contracted scale immediately and keeps it,
        // with no visible animation.
        anim.setDuration(0);
        anim.setFillAfter(true);
        description2.startAnimation(anim);
        isExpanded = false;
    }

    public void toggleExpanded()
    {
        // Uses a default duration of 250 ms.
        toggleExpanded(250);
    }

    public void toggleExpanded(int duration)
    {
        final LinearLayout description2 = (LinearLayout) ((Activity) getContext()).findViewById(R.id.description2);
        Resources res = getContext().getResources();
        Animation anim;
        // The current state picks the direction: an open panel contracts, a closed one expands.
        if (isExpanded)
        {
            anim = new ScaleAnimation(res.getInteger(R.integer.fromXContract), res.getInteger(R.integer.toXContract), res.getInteger(R.integer.fromYContract),
                                      res.getInteger(R.integer.toYContract), res.getInteger(R.integer.pivotX), res.getInteger(R.integer.pivotY));
            // The panel is set GONE only when the contraction ends, so the shrink stays visible;
            // until then, fill-after holds each frame's scale.
            anim.setAnimationListener(new Animation.AnimationListener()
            {
                @Override
                public void onAnimationEnd(Animation arg0)
                {
                    description2.setVisibility(GONE);
                }

                @Override
                public void onAnimationRepeat(Animation arg0)
                {
                }

                @Override
                public void onAnimationStart(Animation arg0)
                {
                }
            });
        }
        else
        {
            // The beacon is sent only on expansion, never on contraction.
            TwcCfgBeacons.sendBeacon( this.getContext(), "tap-to-daily-detail" );

            // The panel must be visible before the expand animation starts, or the animation would
            // not be seen.
            description2.setVisibility(VISIBLE);

            anim = new ScaleAnimation(res.getInteger(R.integer.fromXExpand), res.getInteger(R.integer.toXExpand), res.getInteger(R.integer.fromYExpand),
                                      res.getInteger(R.integer.toYExpand), res.getInteger(R.integer.pivotX), res.getInteger(R.integer.pivotY));
        }

        anim.setDuration(duration);
        anim.setFillAfter(true);
        description2.startAnimation(anim);
        // The flag flips as soon as the animation starts, not when it ends, so a tap during a 250
        // ms contraction already counts as closed.
        isExpanded = !isExpanded;
    }

    public void closeNowView(final Activity activity)
    {
        // Does nothing when the panel is already contracted; the toggle is posted so callers off
        // the UI thread can close the panel.
        if ( isExpanded )
        {
            activity.runOnUiThread( new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            toggleExpanded();
                                        }
                                    }
                                  );
        }
    }

    public void dataUpdated(final ComboWeatherResponse comboResponse)
    {
        // On any error the widgets keep their old values and only the first error is logged.
        if (!comboResponse.hasErrors())
        {
            // The responses are read before posting, so the runnable captures them as final
            // locals.
            final CurrentConditions cc = (CurrentConditions) comboResponse.getResponse(WeatherType.CurrentConditions);
            final DailyForecast df = (DailyForecast) comboResponse.getResponse(WeatherType.DailyForecast);
            final Wwir wwir = (Wwir) comboResponse.getResponse(WeatherType.Wwir);

            final Activity activity = (Activity) getContext();

            if ( activity == null )
            {
                Log.e(TAG, "Got null activity in ExpandedNowView.dataUpdated" );
            }
            else
            {
                // View updates must run on the UI thread; runOnUiThread runs the block at once if
                // the caller is already on it.
                activity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        TextView  temp       = (TextView) activity.findViewById(R.id.temperature);
                        TextView  visibility = (TextView) activity.findViewById(R.id.visibility);
                        ImageView icon       = (ImageView) activity.findViewById(R.id.temp_icon);
                        TextView  humid      = (TextView) activity.findViewById(R.id.humidity);
                        TextView  dewPoint   = (TextView) activity.findViewById(R.id.dew_point);
                        TextView  windSpeed  = (TextView) activity.findViewById(R.id.wind);
                        TextView  feelslike  = (TextView) activity.findViewById(R.id.feelslike);

                        // One unit setting, read once, formats every temperature, distance and
                        // speed below.
                        DataConverter.UnitType unit = DataConverter.getCurrentUnitType(getContext());

                        // Only temp is checked for null; the other widgets are used as if present
                        // whenever temp is found.
                        if ( temp == null )
                        {
                            Log.e(TAG, "Got null temp in ExpandedNowView.dataUpdated run" );
                        }
                        else
                        {
                            TextView  phrase     = (TextView) activity.findViewById(R.id.phrase);

                            TextView bluntphrase = (TextView) activity.findViewById(R.id.onset_offset);
                            TextView hilo = (TextView) activity.findViewById(R.id.high_low_temp);

                            temp.setText(cc.getTemperature().getFormattedAsString(unit,""));
                            // Visibility, wind and sunrise/sunset strings are parsed as HTML, so
                            // any markup in them is rendered rather than shown as text.
                            visibility.setText(Html.fromHtml(cc.getVisibility().getFormattedAsString(unit,"")));
                            humid.setText(cc.getHumid().getFormattedAsString(""));
                            dewPoint.setText(cc.getDewPoint().getFormattedAsString(unit,""));
                            int iconId = cc.getWxIcon().getFormatted(44).getResourceId();
                            icon.setImageResource(iconId);

                            // A phrase longer than now_phrase_threshold gets text_size_xlarge,
                            // otherwise now_phrase_text_size; with a threshold of 20, a
                            // 25-character phrase takes text_size_xlarge.
                            if(cc.getText().getFormattedAsString("").length() > getResources().getInteger(R.integer.now_phase_threshold)) {
                                phrase.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_xlarge));
                            }else {
                                phrase.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.now_phrase_text_size));
                            }

                            phrase.setText(cc.getText().getFormattedAsString(""));

                            // The length check uses the bare feels-like value, before it is
                            // inserted into the feels_like string.
                            if(cc.getFeelsLike().getFormattedAsString(unit,"").length() > getResources().getInteger(R.integer.now_feels_threshold)) {
                                feelslike.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_medium));
                            }else {
                                feelslike.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.now_feels_like_text_size));
                            }

                            feelslike.setText(activity.getApplicationContext().getString(R.string.feels_like, cc.getFeelsLike().getFormattedAsString(unit,"")));

                            // The same threshold rule as the phrase, using
                            // now_blunt_phase_threshold and text_size_medium.
                            if(wwir.getBluntPhrase().length() > getResources().getInteger(R.integer.now_blunt_phase_threshold)) {
                                bluntphrase.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_medium));
                            }else {
                                bluntphrase.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.now_onset_offset_text_size));
                            }

                            bluntphrase.setText(wwir.getBluntPhrase());

                            windSpeed.setText(Html.fromHtml(cc.getWind().getFormattedAsString(unit,"")));

                            // Shows the first day's high/low; an empty forecast clears the text so
                            // no earlier value stays on screen.
                            if (df.size() > 0)
                            {
                                hilo.setText( df.get(0).getHiLo(unit));
                            }
                            else
                            {
                                hilo.setText( "" );
                            }

                            SunriseSunset sunriseSunsetResult = (SunriseSunset) comboResponse.getResponse(WeatherType.SunriseSunset);

                            TextView sunrise = (TextView) activity.findViewById(R.id.now_sunrise);
                            TextView sunset = (TextView) activity.findViewById(R.id.now_sunset);
                            // Index 0 selects the first sunrise and sunset entries in the
                            // response.
                            sunrise.setText(Html.fromHtml(sunriseSunsetResult.getSunriseFormatted(0)));
                            sunset.setText(Html.fromHtml(sunriseSunsetResult.getSunsetFormatted(0)));

                        }
                    }
                });
            }
        }
        else
        {
            // Only the first error is logged.
            Log.d(TAG, comboResponse.getFirstError().toString());
        }
    }
}
