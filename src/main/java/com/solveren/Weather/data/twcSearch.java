package com.solveren.Weather.data;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.solveren.Weather.utils.StringLocation;
import com.weather.dal.TwcDataServer;
import com.weather.dal.locations.TwcLocation;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Finds places through the app's data layer: places by name or postal code, and the place at a
 * position.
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

	/**
	 * One main-thread handler is shared by all instances.
	 */
	private static final Handler MAIN = new Handler(Looper.getMainLooper());

	private final Context mContext;
	/**
	 * It is read when each result arrives, so replacing it redirects searches already under way.
	 */
	private PostHandler mHandler;
	/**
	 * Always replaced whole, never changed in place.
	 */
	private volatile List<StringLocation> mResults = new ArrayList<StringLocation>();
	/**
	 * Numbers the searches. Only a result whose number is still the latest is applied and
	 * reported.
	 */
	private volatile int mSearch;

	public twcSearch(Context context) {
		mContext = context;
	}

	public void setHandler(PostHandler handler) {
		mHandler = handler;
	}

	/** Searches for the text on a worker thread; the handler hears "OK", or "Failed", on the main thread. */
	public void LoadPlace(final String text) {
		// If search 1 finishes after search 2 has started, its result is dropped.
		final int search = ++mSearch;
		new Thread(new Runnable() {
			@Override
			public void run() {
				final List<StringLocation> found = new ArrayList<StringLocation>();
				String response = "OK";
				try {
					// If the search fails partway, the results read before the failure are kept
					// and reported with "Failed".
					for (TwcLocation place : TwcDataServer.searchLocations(text).getResults()) {
						found.add(toStringLocation(place));
					}
				} catch (Exception e) {
					response = "Failed";
				}
				final String answer = response;
				MAIN.post(new Runnable() {
					@Override
					public void run() {
						// A result is also dropped after stopSearching.
						if (search == mSearch) {
							mResults = found;
							if (mHandler != null) {
								mHandler.run(answer);
							}
						}
					}
				});
			}
		}, "twcSearch").start();
	}

	/** The search under way is not reported. */
	public void stopSearching() {
		mSearch++;
	}

	public void ClearSearch() {
		// Does not stop a search under way. Its results replace these when they arrive.
		mResults = new ArrayList<StringLocation>();
	}

	public int getResultCount() {
		return mResults.size();
	}

	public twcSearchResult getResult(int i) {
		// Builds a new object on each call, so loaded conditions are not shared between calls.
		return new twcSearchResult(mContext, mResults.get(i));
	}

	/** The results as &lt;search&gt;&lt;loc&gt;place preferences string&lt;/loc&gt;...&lt;/search&gt;, for twcSearchResultsActivity. */
	public String getXml() {
		final StringBuilder xml = new StringBuilder("<search>");
		for (StringLocation place : mResults) {
			// Names are escaped so a '<' or '&' cannot break the markup. No results gives
			// "<search></search>".
			xml.append("<loc>").append(TextUtils.htmlEncode(place.getPreferencesString())).append("</loc>");
		}
		return xml.append("</search>").toString();
	}

	private static StringLocation toStringLocation(TwcLocation place) {
		// The format is key;name;lat;lng. Locale.US keeps '.' as the decimal point, and %f gives
		// six decimals.
		return new StringLocation(String.format(Locale.US, "%s;%s;%f;%f", place.getKey(), place.getName(), place.getLat(), place.getLng()));
	}

	/** Looks the place up on a worker thread and tells the handler on the main thread. */
	public void LoadLocation(final double lat, final double lon, final LocPostHandler handler, Context ctx) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				TwcLocation found = null;
				boolean serverError = false;
				try {
					// Nothing found and a lookup that threw both reach error(). Only a throw
					// reports a server error.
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
							handler.run(toStringLocation(place));
						}
					}
				});
			}
		}, "twcSearch").start();
	}
}
