/*
 * Map item for one traffic incident. It draws the incident icon around the item's drawing position
 * and builds the multi-line callout text. It also maps incident types to icon resources and
 * rebuilds an item from a Parcel through CREATOR.
 */
package com.belronor.android.framework.ui.overlay.item;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

import com.belronor.android.framework.ui.overlay.ManagableOverlay;
import com.belronor.android.framework.ui.utils.DateTimeHelper;
import com.belronor.android.framework.wxdata.geodata.items.GeoObject;
import com.belronor.android.framework.wxdata.geodata.items.trafficincidents.TrafficIncident;
import com.belronor.android.weather.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TrafficIncidentItem extends GeoObjectOverlayItem<TrafficIncident>{
	private static final int MARKER_SIZE = 25;
	

	public TrafficIncidentItem(TrafficIncident inc, Drawable icon){
		super(inc, icon);
	}
	
	@Override
	public void draw(Canvas canvas, int zoomLevel, int startX, int startY) {
		super.draw(canvas, zoomLevel, startX, startY);
		// Bounds are reset on every draw to a square of 50 pixels centred on the drawable's
		// origin, from -25 to 25 on each axis.
		mMarker.setBounds(-MARKER_SIZE, -MARKER_SIZE, MARKER_SIZE, MARKER_SIZE);
		ManagableOverlay.drawAt(canvas, mMarker, startX, startY);
	}
	

	@Override
	public String getDescription(Context context) {
		// Builds the lines description, type, direction, date and time. Only the last line has no
		// trailing newline.
		StringBuilder sb = new StringBuilder();  
		sb.append(geoObject.getDescription()).append("\n");
		sb.append(context.getString(R.string.geo_callout_traffic_incident_type)).append(' ').append(geoObject.getType()).append("\n");
		sb.append(context.getString(R.string.geo_callout_traffic_incident_direction)).append(' ').append(geoObject.getDirection()).append("\n");
		Date d = new Date(geoObject.getReportedTime());
		
		// One formatter is reused: it formats the date first, then applyPattern switches it to the
		// time pattern. Reordering these steps would format both with the same pattern.
		SimpleDateFormat sdf = new SimpleDateFormat(context.getString(R.string.geo_callout_date_pattern));
		String datePart = sdf.format(d);
		sb.append(context.getString(R.string.geo_callout_date)).append(' ').append(datePart).append("\n");

		// DateTimeHelper picks between the two time pattern resources, and its choice drives the
		// time line's format.
		String timeFormat = DateTimeHelper.chooseFormat(R.string.geo_callout_time_pattern,
				R.string.geo_callout_time_pattern_h24, context);
		sdf.applyPattern(timeFormat);

		String strTime = sdf.format(d);
		sb.append(context.getString(R.string.geo_callout_time)).append(' ').append(strTime);

		return sb.toString();
	}


	@Override
	public boolean supportsCallout() {
		return true;
	}


	public static int getIncidentIcon(TrafficIncident.IncidentType type) {
		// Types without a case yield 0, which is not a resource id. A null type throws
		// NullPointerException at the switch.
		int res = 0;
		switch (type) {
		case FLOW:
			res = R.drawable.traffic_flow;
			break;
		case CONSTRUCTION:
			res= R.drawable.traffic_con;
			break;
		case INCIDENT:
			res = R.drawable.traffic_incident;
			break;
		case EVENT:
			res = R.drawable.traffic_event;
			break;
		default:
			break;
		}
		return res;
	}

	

	@Override
	protected Class<? extends GeoObject> getParcelableClass() {
		// Reports TrafficIncident as the GeoObject class tied to this item's parcelling.
		return TrafficIncident.class;
	}


	/**
	 * Rebuilds an item through the private Parcel constructor. Used by the collection's
	 * readList.
	 */
	public static final Parcelable.Creator<TrafficIncidentItem> CREATOR = new Parcelable.Creator<TrafficIncidentItem>() {
		@Override
		public TrafficIncidentItem createFromParcel(Parcel source) {
			return new TrafficIncidentItem(source);
		}
		
		@Override
		public TrafficIncidentItem[] newArray(int size) {
			return new TrafficIncidentItem[size];
		}
	};
	
	/**
	 * Private, so it is reached only through CREATOR.
	 */
	private TrafficIncidentItem(Parcel p) {
		super(p);
	}
}
