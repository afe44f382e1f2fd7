/*
 * Base for map overlay items that each wrap one GeoObject. It copies the object's point into the
 * overlay point and remembers where the item was last drawn on screen. It offers hit testing,
 * squared distance and map centering on that point. Subclasses call this draw first so that startX
 * and startY hold the current position. In writeToParcel they write their own fields after the
 * base ones and read them back in the same order.
 */
package com.belronor.android.framework.ui.overlay.item;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.maps.GeoPoint;
import com.belronor.android.framework.ui.map.WSIMapView;
import com.belronor.android.framework.ui.utils.MapRect;
import com.belronor.android.framework.wxdata.geodata.items.GeoObject;

public abstract class GeoObjectOverlayItem<T extends GeoObject> extends
        WSIOverlayItem implements Parcelable {

    protected T geoObject;

    protected int startX, startY;

    public GeoObjectOverlayItem(T geoObject, Drawable marker) {
        // A new GeoPoint is built from the latitude and longitude E6 values; a geo object without
        // a point leaves the overlay point null.
        super(geoObject.getGeoPoint() == null ? null : new GeoPoint(geoObject.getGeoPoint()
                .getLatitudeE6(), geoObject.getGeoPoint().getLongitudeE6()));
        this.geoObject = geoObject;
        this.mMarker = marker;
    }

    public void draw(Canvas canvas, int zoomLevel, int startX, int startY) {
        this.startX = startX;
        this.startY = startY;
    }

    /**
     * Squared distance in E6 units, with latitude and longitude weighted equally and no square
     * root; differences of 3 and 4 give 25. It is only good for comparing which item is nearer.
     */
    public double squaredDistanceTo(GeoPoint g) {
        return Math.pow(g.getLatitudeE6() - mPoint.getLatitudeE6(), 2)
                + Math.pow(g.getLongitudeE6() - mPoint.getLongitudeE6(), 2);
    }

    public boolean isTouched(MapRect touchedRegion) {
        return touchedRegion.contains(mPoint);
    }


    public void positionMap(WSIMapView map, GeoPoint defaultPosition) {
        map.animateTo(mPoint);
    }

    public T getGeoObject() {
        return geoObject;
    }

    public int getStartX() {
        return startX;
    }

    public int getStartY() {
        return startY;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public abstract String getDescription(Context c);

    public abstract boolean supportsCallout();

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(startX);
        out.writeInt(startY);
        out.writeParcelable(geoObject, flags);
    }
    protected abstract Class<? extends GeoObject> getParcelableClass();

    @SuppressWarnings("unchecked")
    protected GeoObjectOverlayItem(Parcel in) {
        // The point is not read from the parcel; it is rebuilt from the geo object below.
        super(null);
        startX = in.readInt();
        startY = in.readInt();
        // getParcelableClass is a virtual call made before the subclass constructor body runs, so
        // overrides must not rely on subclass fields.
        geoObject = (T) in.readParcelable(getParcelableClass().getClassLoader());
        GeoPoint p = geoObject.getGeoPoint();
        mPoint = p == null ? null : new GeoPoint(p.getLatitudeE6(), p.getLongitudeE6());
    }

}
