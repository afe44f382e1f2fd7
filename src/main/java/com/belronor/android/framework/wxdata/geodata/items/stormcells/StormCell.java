/*
 * Holds one storm cell for the map: its id, position, valid time, height, motion, severity, color
 * and an icon. Setting the direction also derives the cone and arrow angles. compareTo puts more
 * severe cells first; among cells of equal severity it puts later valid times first and cells with
 * no time last. writeToParcel sends the cell field by field but does not write the icon, so a cell
 * rebuilt from a Parcel has a null icon.
 */
package com.belronor.android.framework.wxdata.geodata.items.stormcells;

import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

import com.belronor.android.framework.wxdata.geodata.items.GeoObject;

import java.util.Date;

public class StormCell extends GeoObject implements Comparable<StormCell> {

	private static final int CONE_ANGLE_CORRECTION = 240;
	private static final int ARROW_ANGLE_CORRECTION = 270;

	private String stormId; // Storm Cell ID
	private float latitude;
	private float longitude;
	private Date validTime;
	private float height;
	private int direction;
	private int speed;
	private int severity;
	private int coneAngle;
	private int arrowAngle;
	private int color;
	private Drawable icon;

	public StormCell() {
	}

	public String getStormId() {
		return stormId;
	}

	public void setStormId(String stormId) {
		this.stormId = stormId;
	}

	public float getLatitude() {
		return latitude;
	}

	public void setLatitude(float latitude) {
		this.latitude = latitude;
	}

	public float getLongitude() {
		return longitude;
	}

	public void setLongitude(float longitude) {
		this.longitude = longitude;
	}

	public Date getValidTime() {
		return validTime;
	}

	public void setValidTime(Date validTime) {
		this.validTime = validTime;
	}

	public float getHeight() {
		return height;
	}

	public void setHeight(float height) {
		this.height = height;
	}

	public int getDirection() {
		return direction;
	}

	public void setDirection(int direction) {
		this.direction = direction;

		// The derived angles are refreshed only here. For example, direction 90 gives coneAngle
		// 330 and arrowAngle 360, and the sums are not reduced modulo 360.
		coneAngle = direction + CONE_ANGLE_CORRECTION;
		arrowAngle = direction + ARROW_ANGLE_CORRECTION;
	}

	public int getSpeed() {
		return speed;
	}

	public void setSpeed(int speed) {
		this.speed = speed;
	}

	public int getSeverity() {
		return severity;
	}

	public void setSeverity(int severity) {
		this.severity = severity;
	}

	/**
	 * Zero until setDirection is called. There is no setter, so these angles follow direction,
	 * except after a Parcel read, which restores the values that were written.
	 */
	public int getConeAngle() {
		return coneAngle;
	}

	public int getArrowAngle() {
		return arrowAngle;
	}


	public int getColor() {
		return color;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public Drawable getIcon() {
		return icon;
	}

	public void setIcon(Drawable icon) {
		this.icon = icon;
	}

	@Override
	public int compareTo(StormCell another) {
		// Starts at 1, so a null argument sorts after this cell.
		int result = 1;

		if (another != null) {
			// A higher severity returns -1, which places that cell first in an ascending sort; for
			// example, severity 3 against 1 gives -1.
			if (severity < another.severity) {
				result = 1;
			} else if (severity > another.severity) {
				result = -1;
			} else {
				// With equal severity, a cell that lacks a validTime sorts after one that has it,
				// and two cells without a time tie at 0.
				if (validTime == null) {
					if (another.validTime == null) {
						result = 0;
					} else {
						result = 1;
					}
				} else {
					if (another.validTime == null) {
						result = -1;
					} else {
						// A later time returns -1, so the newest cell of a given severity comes
						// first.
						if (validTime.after(another.validTime)) {
							result = -1;
						} else if (validTime.before(another.validTime)) {
							result = 1;
						} else {
							result = 0;
						}
					}
				}
			}
		}

		return result;
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder("StormCell: ");

		return sb.append("Id ").append(stormId).append("; Direction ").append(direction).append("; ValidTime ").append(
				validTime).append("; Height ").append(height).append("; Speed ").append(speed).append("; Severity ")
				.append(severity).append("; Latitude ").append(latitude).append("; Longitude ").append(longitude).append(
						"; Color ").append(color).append(".").toString();
	}

	/*******************************************************************************************
	 * Parcelable implementation
	 *******************************************************************************************/

	public void writeToParcel(Parcel out, int flags) {
		super.writeToParcel(out, flags);

		out.writeString(stormId);
		out.writeFloat(latitude);
		out.writeFloat(longitude);
		// A presence flag precedes the time, so a cell whose validTime is null can be written.
		out.writeInt(validTime != null ? 1 : 0);
		if (validTime != null) {
			out.writeLong(validTime.getTime());
		}
		out.writeFloat(height);
		out.writeInt(direction);
		out.writeInt(speed);
		out.writeInt(severity);
		// The derived angles are written as they are instead of being recomputed from direction,
		// so the reader keeps exactly these values.
		out.writeInt(coneAngle);
		out.writeInt(arrowAngle);
		out.writeInt(color);
	}

	public static final Parcelable.Creator<StormCell> CREATOR = new Parcelable.Creator<StormCell>() {
		public StormCell createFromParcel(Parcel in) {
			return new StormCell(in);
		}

		public StormCell[] newArray(int size) {
			return new StormCell[size];
		}
	};

	private StormCell(Parcel in) {
		super(in);
		stormId = in.readString();
		latitude = in.readFloat();
		longitude = in.readFloat();
		// Reads the flag first and reads the long only when the flag is nonzero, matching the
		// conditional write.
		validTime = in.readInt() != 0 ? new Date(in.readLong()) : null;
		height = in.readFloat();
		direction = in.readInt();
		speed = in.readInt();
		severity = in.readInt();
		coneAngle = in.readInt();
		arrowAngle = in.readInt();
		color = in.readInt();
	}

}
