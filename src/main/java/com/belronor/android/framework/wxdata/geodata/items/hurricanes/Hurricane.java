/*
 * Holds one storm as an ordered list of positions plus an optional track and forecast cone, and
 * carries them through Android Parcels. The positions list is created empty, so addPosition needs
 * no null check, while track and cone stay null until set. writeToParcel writes the superclass
 * state, then positions, track and cone, and the private Parcel constructor reads them back in
 * that order, so the two must change together.
 */
package com.belronor.android.framework.wxdata.geodata.items.hurricanes;

import android.os.Parcel;
import android.os.Parcelable;

import com.belronor.android.framework.ui.map.TwcGeoPoint;

import java.util.ArrayList;

public class Hurricane extends AbstractIdentifiedHurricaneObject {

	private ArrayList<HurricanePosition> positions;
	private HurricaneTrack track;
	private HurricaneForecastCone forecastCone;

	public Hurricane() {
		positions = new ArrayList<HurricanePosition>();
	}

	@Override
	public TwcGeoPoint getGeoPoint() {
		return null;
	}

	public ArrayList<HurricanePosition> getPositions() {
		// Returns the live list rather than a copy, so changes made by callers change this storm's
		// positions.
		return positions;
	}

	public void addPosition(HurricanePosition position) {
		positions.add(position);
	}

	public HurricaneTrack getTrack() {
		return track;
	}

	public void setTrack(HurricaneTrack track) {
		this.track = track;
	}	
	
	public HurricaneForecastCone getForecastCone() {
		return forecastCone;
	}

	public void setForecastCone(HurricaneForecastCone forecastCone) {
		this.forecastCone = forecastCone;
	}

	/*******************************************************************************************
	 * Parcelable implementation
	 *******************************************************************************************/

	public void writeToParcel(Parcel out, int flags) {
		super.writeToParcel(out, flags);

		// Each position is written by its own writeToParcel, and the reader rebuilds the list with
		// HurricanePosition.CREATOR.
		out.writeTypedList(positions);
		// writeParcelable records the class name before the object, which is why the reader needs
		// a class loader; a null track or cone is written as a null marker and read back as null.
		out.writeParcelable(track, flags);
		out.writeParcelable(forecastCone, flags);
	}

	public static final Parcelable.Creator<Hurricane> CREATOR = new Parcelable.Creator<Hurricane>() {
		public Hurricane createFromParcel(Parcel in) {
			return new Hurricane(in);
		}

		public Hurricane[] newArray(int size) {
			return new Hurricane[size];
		}
	};

	private Hurricane(Parcel in) {
		super(in);
		// Reads must match the write order in writeToParcel: superclass fields, then positions,
		// then track, then forecast cone.
		positions = in.createTypedArrayList(HurricanePosition.CREATOR);

		// The track and cone are read with their own class loader so readParcelable can find their
		// CREATORs.
		ClassLoader loader = HurricaneTrack.class.getClassLoader();
		track = in.readParcelable(loader);
		forecastCone = in.readParcelable(loader);
	}

}
