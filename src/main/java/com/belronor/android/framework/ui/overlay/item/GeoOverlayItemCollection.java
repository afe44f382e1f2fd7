/*
 * Holds a sorted list of overlay items and feeds them to a callout list. Both constructors sort
 * with a comparator that defers to the geo objects' own ordering. The list passed in is the one
 * kept, so the caller's list is reordered in place. getAdapter wraps the items in
 * GeoCalloutListAdapter, which fills each row with the item's marker bitmap and description.
 * Subclasses supply the title, the content layout and the typed read of the list that
 * writeToParcel writes.
 */
package com.belronor.android.framework.ui.overlay.item;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.belronor.android.framework.ui.utils.UnselectableArrayAdapter;
import com.belronor.android.framework.wxdata.geodata.items.GeoObject;
import com.belronor.android.weather.R;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public abstract class GeoOverlayItemCollection<T extends GeoObjectOverlayItem<?>> implements
        Parcelable {

    protected List<T> items;

    public GeoOverlayItemCollection(List<T> items) {
        Collections.sort(items, getItemsComparator());
        this.items = items;
    }

    public abstract String getCalloutTitle(Resources res);

    public abstract int getCalloutContentLayout();

    public ListAdapter getAdapter(Context context) {
        return new GeoCalloutListAdapter(context, R.layout.geo_callout_list_item,
                R.id.geo_callout_text, items);
    }

    protected T getFirstItem() {
        // Throws IndexOutOfBoundsException when the list is empty.
        return items.get(0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    protected abstract List<T> readItemsFromParcel(Parcel in);

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeList(items);
    }

    @SuppressWarnings("unchecked")
    protected GeoOverlayItemCollection(Parcel in) {
        List<T> items = readItemsFromParcel(in);
        Collections.sort(items, getItemsComparator());
        this.items = items;
    }

    private Comparator<T> getItemsComparator() {
        return new Comparator<T>() {

            @Override
            public int compare(T lhs, T rhs) {
                GeoObject g1 = lhs.getGeoObject();
                GeoObject g2 = rhs.getGeoObject();
                // compareTo is used only when both geo objects are Comparable; otherwise the
                // result is 0. Collections.sort is stable, so such items keep their original
                // relative order.
                if (g1 instanceof Comparable<?> && g2 instanceof Comparable<?>) {
                    return ((Comparable<GeoObject>) g1).compareTo(g2);
                }
                return 0;
            }
        };
    }

    protected class GeoCalloutListAdapter extends UnselectableArrayAdapter<T> {

        public GeoCalloutListAdapter(Context context, int resource, int textViewResourceId,
                List<T> items) {
            super(context, resource, textViewResourceId, items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            fillRow(view, getItem(position));
            // Recycled row views can come from any position, so the separator is set both ways:
            // hidden under the last row only and shown everywhere else.
            if (position == getCount() - 1) {
                view.findViewById(R.id.geo_callout_list_separator).setVisibility(View.GONE);
            } else {
                view.findViewById(R.id.geo_callout_list_separator).setVisibility(View.VISIBLE);
            }

            return view;
        }

        protected void fillRow(View view, T item) {
            ImageView icon = (ImageView) view.findViewById(R.id.geo_callout_icon);
            // The marker must be a BitmapDrawable; any other drawable fails this cast.
            Bitmap geoIcon = ((BitmapDrawable) item.getMarker(0)).getBitmap();
            icon.setImageBitmap(geoIcon);

            TextView text = (TextView) view.findViewById(R.id.geo_callout_text);
            text.setText(item.getDescription(getContext()));
        }

    }

}
