/*
 * Groups watch and warning areas for one callout with a fixed title, its content layout and a list
 * adapter that shows one colored row per area. Each row's background is the area's fill color at
 * reduced alpha. Its text color is chosen by ResourceUtils.getTextColor from that background
 * blended with the callout background color. Items are read back from a parcel as WatchWarningArea
 * entries.
 */
package com.belronor.android.framework.ui.overlay.item.warning;

import android.content.Context;
import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.belronor.android.framework.ui.overlay.item.GeoOverlayItemCollection;
import com.belronor.android.framework.ui.utils.ResourceUtils;
import com.belronor.android.framework.ui.utils.UnselectableArrayAdapter;
import com.belronor.android.weather.R;

import java.util.LinkedList;
import java.util.List;

public class WatchWarningCollection extends GeoOverlayItemCollection<WatchWarningArea> {

    public static final Parcelable.Creator<WatchWarningCollection> CREATOR = new Parcelable.Creator<WatchWarningCollection>() {
        
        public WatchWarningCollection createFromParcel(Parcel source) {
            // don't need to do parcelling
            return null;
        }
        
        public WatchWarningCollection[] newArray(int size) {
            return new WatchWarningCollection[size];
        }
    };

    public WatchWarningCollection(List<WatchWarningArea> items) {
        super(items);
    }

    @Override
    public String getCalloutTitle(Resources res) {
        return res.getString(R.string.ww_callout_title);
    }

    @Override
    public int getCalloutContentLayout() {
        return R.layout.geo_callout_watchwarning_content_layout;
    }
    
    @Override
    public ListAdapter getAdapter(Context context) {
    	// The adapter is given the collection's items list and the id of the description text
    	// view.
    	return new WWGeoCalloutListAdapter(context, R.layout.geo_callout_ww_list_item,
    	    R.id.geo_callout_ww_desc, items);
    }

    @Override
    protected List<WatchWarningArea> readItemsFromParcel(Parcel source) {
        final List<WatchWarningArea> items = new LinkedList<WatchWarningArea>();
        // The item class loader lets readList find WatchWarningArea.CREATOR for each entry.
        source.readList(items, WatchWarningArea.class.getClassLoader());
        return items;
    }
    
    /**
     * An inner, non-static class, so each adapter keeps a reference to its enclosing collection.
     */
    protected class WWGeoCalloutListAdapter extends
        UnselectableArrayAdapter<WatchWarningArea> {
        
        /**
         * Alpha is out of 255, so 128 is about half opacity.
         */
        private static final int ROW_BACKGROUND_ALPHA = 128;
        
        public WWGeoCalloutListAdapter(Context context, int layout,
            int itemTextViewId, List<WatchWarningArea> items) {
            super(context, layout, itemTextViewId, items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The base adapter supplies the row view; this method then sets its colors and both
            // texts.
            View resultView = super.getView(position, convertView, parent);
            WatchWarningArea warningArea = getItem(position);
            
            // Example: an area filled with opaque red gets a row background of the same red at
            // alpha 128.
            final int rowColor = 
                ResourceUtils.applyAlpha(warningArea.getStyle().fillColor, ROW_BACKGROUND_ALPHA); 
            View rowContainer = resultView.findViewById(R.id.gc_ww_row);
            rowContainer.setBackgroundColor(rowColor);
            
            int textColor = getContext().getResources().getColor(R.color.geo_callout_background);
            // Blends the half-transparent row color with the callout background to get the color
            // actually shown, then asks getTextColor for a text color to match it.
            textColor = ResourceUtils.blendColors(rowColor, textColor);
            textColor = ResourceUtils.getTextColor(textColor);
            
            TextView wwTitle = (TextView) resultView.findViewById(R.id.geo_callout_ww_title);
            wwTitle.setTextColor(textColor);
            wwTitle.setText(warningArea.getRowTitle(getContext()));

            TextView desc = (TextView) resultView.findViewById(R.id.geo_callout_ww_desc);
            desc.setTextColor(textColor);
            // Replaces the description view's text with the area's own description.
            desc.setText(warningArea.getDescription(getContext()));
            
            return resultView;
        }
    }
    
    private WatchWarningCollection(Parcel in) {
        super(in);
    }
}
