/*
 * Groups earthquake overlay items for a map callout. It supplies the callout's title string and
 * content layout and reads the item list back from a Parcel; sorting and row rendering come from
 * GeoOverlayItemCollection.
 */
package com.belronor.android.framework.ui.overlay.item;

import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;

import com.belronor.android.weather.R;

import java.util.LinkedList;
import java.util.List;

public class EarthquakeItemCollection extends GeoOverlayItemCollection<EarthquakeItem> {

    public EarthquakeItemCollection(List<EarthquakeItem> items) {
        super(items);
    }

    @Override
    public String getCalloutTitle(Resources res) {
        return res.getString(R.string.geo_callout_earthquake_title);
    }

    @Override
    public int getCalloutContentLayout() {
        return R.layout.geo_callout_earthquake_content_layout;
    }

    @Override
    protected List<EarthquakeItem> readItemsFromParcel(Parcel in) {
        // The base parcel constructor sorts this list as soon as it is returned, so the order read
        // from the parcel is not kept.
        List<EarthquakeItem> list = new LinkedList<EarthquakeItem>();
        // Reads the untyped list that the base class writes with writeList.
        in.readList(list, EarthquakeItem.class.getClassLoader());
        return list;
    }

    public static final Parcelable.Creator<EarthquakeItemCollection> CREATOR = new Parcelable.Creator<EarthquakeItemCollection>() {
        public EarthquakeItemCollection createFromParcel(Parcel in) {
            return null;
        }

        public EarthquakeItemCollection[] newArray(int size) {
            return new EarthquakeItemCollection[size];
        }
    };

    private EarthquakeItemCollection(Parcel in) {
        super(in);
    }

}
