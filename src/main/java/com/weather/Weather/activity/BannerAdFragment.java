/*
 * Inflates the banner_ad_view layout as this fragment's view; passing false leaves attaching it to
 * the container to the fragment manager. It keeps no state.
 */
package com.weather.Weather.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solveren.Weather.R;

/**Fragment that holds the banner ad view. */
public final class BannerAdFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View result = inflater.inflate(R.layout.banner_ad_view, container, false);
        return result;
    }
}
