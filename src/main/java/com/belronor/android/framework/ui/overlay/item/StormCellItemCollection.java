/*
 * Groups storm cell overlay items for a map callout. It gives the callout's title string and
 * content layout and reads the item list back from a Parcel; sorting and row drawing live in
 * GeoOverlayItemCollection.
 */
package com.belronor.android.framework.ui.overlay.item;

import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;

import com.belronor.android.weather.R;

import java.util.LinkedList;
import java.util.List;

public class StormCellItemCollection extends GeoOverlayItemCollection<StormCellItem> {

    public StormCellItemCollection(List<StormCellItem> items) {
        super(items);
    }

    @Override
    public String getCalloutTitle(Resources res) {
        return res.getString(R.string.geo_callout_stormcell_title);
    }

    @Override
    public int getCalloutContentLayout() {
        return R.layout.geo_callout_strormcell_content_layout;
    }


    @Override
    protected List<StormCellItem> readItemsFromParcel(Parcel in) {
        // Passing the item class's loader lets readList find StormCellItem's CREATOR, and the base
        // parcel constructor sorts whatever list comes back.
        List<StormCellItem> list = new LinkedList<StormCellItem>();
        // Reads the untyped list that the base class writes with writeList.
        in.readList(list, StormCellItem.class.getClassLoader());
        return list;
    }

    public static final Parcelable.Creator<StormCellItemCollection> CREATOR = new Parcelable.Creator<StormCellItemCollection>() {
        public StormCellItemCollection createFromParcel(Parcel in) {
            return null;
        }

        public StormCellItemCollection[] newArray(int size) {
            return new StormCellItemCollection[size];
        }
    };

    private StormCellItemCollection(Parcel in) {
        super(in);
    }

}
