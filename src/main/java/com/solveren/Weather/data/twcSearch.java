package com.solveren.Weather.data;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.solveren.Weather.utils.StringLocation;
import com.weather.dal.TwcDataServer;
import com.weather.dal.locations.TwcLocation;

import java.util.Locale;

/**
 * Finds places through the app's data layer: the place at a position.
 */
public class twcSearch {

	/** Told of a text search: the response is "Failed" on failure. */
	public static abstract class PostHandler {
		public abstract void run(String response);

		public abstract void error(int code, String error);

		public abstract void status(String status);
	}

	/** Told of the place found at a position; mId is what the handler was made with. */
	public static abstract class LocPostHandler {
		public int mId;

		public LocPostHandler(int id) {
			mId = id;
		}

		public abstract void run(StringLocation found);

		public abstract void error(boolean errorFromServer);
	}

	private static final Handler MAIN = new Handler(Looper.getMainLooper());

	public twcSearch(Context context) {
	}

	/** Looks the place up on a worker thread and tells the handler on the main thread. */
	public void LoadLocation(final double lat, final double lon, final LocPostHandler handler, Context ctx) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				TwcLocation found = null;
				boolean serverError = false;
				try {
					found = TwcDataServer.findLocations(lat, lon).getFirstLocation();
				} catch (Exception e) {
					serverError = true;
				}
				final TwcLocation place = found;
				final boolean fromServer = serverError;
				MAIN.post(new Runnable() {
					@Override
					public void run() {
						if (place == null) {
							handler.error(fromServer);
						} else {
							handler.run(new StringLocation(String.format(Locale.US, "%s;%s;%f;%f", place.getKey(), place.getName(), place.getLat(), place.getLng())));
						}
					}
				});
			}
		}, "twcSearch").start();
	}
}
