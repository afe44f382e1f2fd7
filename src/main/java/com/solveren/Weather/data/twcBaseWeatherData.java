package com.solveren.Weather.data;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.weather.Weather.dag.ComboWeatherConnection;
import com.weather.Weather.dag.ComboWeatherReceiver;
import com.weather.Weather.dag.ComboWeatherResponse;
import com.weather.Weather.dag.WeatherType;
import com.weather.dal.TwcDataServer;
import com.weather.dal.locations.TwcLocation;

import java.util.Set;

/**
 * Weather of one place, by its location id (such as "USGA0028" or a postal code), loaded through
 * the app's data layer. The handler is told on the main thread when the data has loaded or failed.
 */
public abstract class twcBaseWeatherData {

	/** Told of a load; the data object is in mExtraData, and mInt is what the handler was made with. */
	public static abstract class PostHandler {
		/**
		 * Set on the main thread just before run or error, so a handler shared by several objects
		 * holds the one told last.
		 */
		public Object mExtraData;
		public int mInt;

		public PostHandler() {
		}

		public PostHandler(int i) {
			mInt = i;
		}

		public abstract void run(String response);

		public abstract void error(int code, String error);

		public abstract void status(String status);
	}

	private static final Handler MAIN = new Handler(Looper.getMainLooper());

	protected String mLocId;
	protected boolean mLoaded;
	private PostHandler mHandler;

	public void setHandler(PostHandler handler) {
		mHandler = handler;
	}

	public String LocationIdentifier() {
		return mLocId;
	}

	public boolean IsLoaded() {
		return mLoaded;
	}

	/** The kinds of data this object holds. */
	protected abstract Set<WeatherType> getWeatherTypes();

	/** Takes the loaded data of the place. */
	protected abstract void load(TwcLocation location, ComboWeatherResponse response);

	/** Follows the place; unless dontSpawn, its data is fetched now, on a worker thread. */
	public void UpdateLocation(String locId, Context ctx, boolean dontSpawn) {
		// Under the lock, so a fetch for the old place cannot load while the id changes.
		synchronized (this) {
			// locId must not be null. The same place keeps its data and flag; a new place clears
			// the flag until its own fetch lands.
			if (!locId.equals(mLocId)) {
				mLocId = locId;
				mLoaded = false;
			}
		}
		if (!dontSpawn) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					// Each call starts its own thread; two fetches may run at once and finish in
					// any order.
					fetch(locId);
				}
			}, "twcWeatherData").start();
		}
	}

	private void fetch(final String locId) {
		final TwcLocation location;
		try {
			// The first match of the search is taken as the place.
			location = TwcDataServer.searchLocations(locId).getFirstLocation();
		} catch (Exception e) {
			post(0, e.toString());
			return;
		}
		if (location == null) {
			post(404, "No location " + locId);
			return;
		}
		new ComboWeatherConnection(new ComboWeatherReceiver(getWeatherTypes()) {
			@Override
			public void onFinished(ComboWeatherResponse response) {
				if (response.hasErrors()) {
					post(0, String.valueOf(response.getFirstError()));
					return;
				}
				synchronized (twcBaseWeatherData.this) {
					// Data for a place no longer followed is dropped, yet the handler is still
					// told 200.
					if (locId.equals(mLocId)) {
						load(location, response);
						mLoaded = true;
					}
				}
				post(200, null);
			}
		}).request(location, null, false);
	}

	/** Tells the handler, on the main thread: 200 is success, anything else an error. */
	private void post(final int code, final String error) {
		// Read when posting, so a handler changed during the fetch is the one told.
		final PostHandler handler = mHandler;
		if (handler == null) {
			return;
		}
		MAIN.post(new Runnable() {
			@Override
			public void run() {
				// Set before the call so the handler can cast it back to this object.
				handler.mExtraData = twcBaseWeatherData.this;
				if (code == 200) {
					handler.run("OK");
				} else {
					handler.error(code, error);
				}
			}
		});
	}
}
