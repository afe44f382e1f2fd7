/*
 * An immutable severe weather alert that can pass between Android components as a Parcelable.
 * writeToParcel and CREATOR must handle the same four values in the same order: id, urgency,
 * summary, phenomena.
 */
package com.solveren.Weather.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One severe weather alert: its id, urgency (higher is more urgent) and summary.
 */
public class twcAlert implements Parcelable {
	private final int alertId;
	private final int urgency;
	private final String summary;
	private final String phenomena;

	public twcAlert(int alertId, int urgency, String summary, String phenomena) {
		this.alertId = alertId;
		this.urgency = urgency;
		this.summary = summary;
		this.phenomena = phenomena;
	}

	/**
	 * Boxes the stored int, so the result is never null.
	 */
	public Integer AlertId() {
		return alertId;
	}

	public Integer UrgenceyCode() {
		return urgency;
	}

	public String AlertSummary() {
		return summary;
	}

	public String phenomena() {
		return phenomena;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(alertId);
		out.writeInt(urgency);
		out.writeString(summary);
		out.writeString(phenomena);
	}

	public static final Parcelable.Creator<twcAlert> CREATOR = new Parcelable.Creator<twcAlert>() {
		@Override
		public twcAlert createFromParcel(Parcel in) {
			// Java evaluates the arguments left to right, so the reads line up with the order of
			// the writes.
			return new twcAlert(in.readInt(), in.readInt(), in.readString(), in.readString());
		}

		@Override
		public twcAlert[] newArray(int size) {
			return new twcAlert[size];
		}
	};
}
