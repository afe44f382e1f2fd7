/*
 * Groups hurricane position items for one callout, supplying its title, content layout and how
 * items are read back from a parcel. The title comes only from the first item: its type's title
 * resource, followed by its name unless the type is tropical depression.
 */
package com.belronor.android.framework.ui.overlay.item.hurricane;

import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;

import com.belronor.android.framework.ui.overlay.item.GeoOverlayItemCollection;
import com.belronor.android.framework.wxdata.geodata.items.hurricanes.HurricanePosition;
import com.belronor.android.weather.R;

import java.util.LinkedList;
import java.util.List;

public class HurricanePositionItemCollection extends GeoOverlayItemCollection<HurricanePositionItem> {
    
    /**
     * The first %s is the type title and the second is the storm name.
     */
    private static final String HURRICANE_CALLOUT_TITLE_FORMAT = "%s %s";

    public static final Parcelable.Creator<HurricanePositionItemCollection> CREATOR = new Parcelable.Creator<HurricanePositionItemCollection>() {

        public HurricanePositionItemCollection createFromParcel(Parcel source) {
            // don't need to do parcelling
            return null;
        }

        public HurricanePositionItemCollection[] newArray(int size) {
            return new HurricanePositionItemCollection[size];
        }
    };

    public HurricanePositionItemCollection(List<HurricanePositionItem> items) {
        super(items);
    }
    
    @Override
    public String getCalloutTitle(Resources res) {
        // Only the first item decides the title, so the collection is expected to be non-empty.
        // Example: a hurricane named X gives "<hurricane title> X", while a depression gives only
        // its type title.
        final HurricanePosition hp = getFirstItem().getGeoObject();
        return (HurricanePosition.Type.TROPICAL_DEPRESSION == hp.getType()) ? res.getString(hp.getType().titleResId) :
            String.format(HURRICANE_CALLOUT_TITLE_FORMAT, res.getString(hp.getType().titleResId), hp.getName());
    }

    @Override
    public int getCalloutContentLayout() {
        return R.layout.geo_callout_hurricane_content_layout;
    }

    @Override
    protected List<HurricanePositionItem> readItemsFromParcel(Parcel source) {
        // A LinkedList is passed in because readList fills the list it is given.
        final List<HurricanePositionItem> items = new LinkedList<HurricanePositionItem>();
        // The item class loader lets readList find HurricanePositionItem.CREATOR for each entry.
        source.readList(items, HurricanePositionItem.class.getClassLoader());
        return items;
    }

    private HurricanePositionItemCollection(Parcel in) {
        super(in);
    }
}
