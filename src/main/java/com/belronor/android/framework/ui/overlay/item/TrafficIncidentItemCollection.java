/*
 * Groups TrafficIncidentItem objects for one shared callout. It supplies the callout's title and
 * content layout from resources and reads its items back from a Parcel.
 */
package com.belronor.android.framework.ui.overlay.item;

import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;

import com.belronor.android.weather.R;

import java.util.LinkedList;
import java.util.List;

public class TrafficIncidentItemCollection extends GeoOverlayItemCollection<TrafficIncidentItem>{

	public TrafficIncidentItemCollection(List<TrafficIncidentItem> items) {
		super(items);
	}

	@Override
	public String getCalloutTitle(Resources res) {
		// Read from resources, so the title follows the device locale.
		return res.getString(R.string.geo_callout_traffic_incident_title);
	}

	@Override
	public int getCalloutContentLayout() {
		return R.layout.geo_callout_traffic_incident_content_layout;
	}


	@Override
	protected List<TrafficIncidentItem> readItemsFromParcel(Parcel p) {
		// readList needs TrafficIncidentItem's class loader to find that class's CREATOR when it
		// rebuilds each entry.
		List<TrafficIncidentItem> res = new LinkedList<TrafficIncidentItem>();
		p.readList(res, TrafficIncidentItem.class.getClassLoader());
		return res;
	}


	public static final Parcelable.Creator<TrafficIncidentItemCollection> CREATOR = new Parcelable.Creator<TrafficIncidentItemCollection>() {
		@Override
		public TrafficIncidentItemCollection createFromParcel(Parcel source) {
			return null;
		}

		@Override
		public TrafficIncidentItemCollection[] newArray(int size) {
			return new TrafficIncidentItemCollection[size];
		}
	};
	
	private TrafficIncidentItemCollection(Parcel p) {
		super(p);
	}

}
