/*
 * Wraps one fetch's alert list for onUpdateWatchWarningBoxes; the list is kept as given, not
 * copied.
 */
package com.belronor.android.framework.wxdata.geodata.items.ww;

import java.util.List;

/** The alerts of one update. */
public class WatchWarningBoxCollection {

	private final List<WatchWarningBox> data;

	public WatchWarningBoxCollection(List<WatchWarningBox> data) {
		this.data = data;
	}

	public List<WatchWarningBox> getData() {
		return data;
	}
}
