package com.solveren.Weather.data;

/**
 * How the app was opened: from its icon, a gadget or a notification. The text fills a beacon's
 * %%ENTRY%% macro.
 */
public enum EntryPointType {
	icon, widget, notif;

	public String getText() {
		// The constant names are the macro text, so renaming one changes what beacons report.
		return name();
	}
}
