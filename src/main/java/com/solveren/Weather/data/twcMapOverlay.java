/*
 * Draws one frame of a time series of weather tiles, then the markers of the selectable places and
 * the balloon of the selected one, all in the non-shadow draw pass on the main thread. Tiles and
 * point lists are downloaded on short-lived threads and keyed by their URL. Tiles go into mTiles,
 * which shares one lock with mLoading, and a point list replaces the volatile mPoints. Each
 * arrival posts StartDraw, so the next draw shows it. Animation is a Runnable on the main-thread
 * Handler that steps mFrame and asks for a redraw every STEP_MILLIS.
 */
package com.solveren.Weather.data;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.solveren.Weather.activities.WeatherConstants;
import com.solveren.Weather.activities.WeatherMapActivity;
import com.solveren.Weather.utils.DataConverter;
import com.solveren.Weather.utils.StringPlaces;

import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The older map's weather overlay: the weather layer's tiles for the shown frame, fetched from the
 * tile server by layer, frame time, zoom and tile, and the selectable places (the saved places, the
 * points of the point layer inside the view, and the last search result) with the balloon of the
 * selected one. A series holds FRAMES frames,
 * FRAME_MILLIS apart; frame 0 is the latest, and the animation runs from the oldest to it.
 */
public class twcMapOverlay extends Overlay {

	/** Point layer and the view's north, south, east and west edges in degrees; a point a line: type|name|lat|lng|key. */
	static final String POINTS_URL = "http://points.weather.example/%s?n=%.2f&s=%.2f&e=%.2f&w=%.2f";
	/** Layer, frame time (ms), zoom, tile x, tile y. */
	static final String TILE_URL = "http://tiles.weather.example/%s/%d/%d/%d/%d.png";
	static final int FRAMES = 6;
	/**
	 * Fifteen minutes, so frame 5, the oldest, is 75 minutes before frame 0.
	 */
	static final long FRAME_MILLIS = 15 * 60 * 1000L;
	private static final int STEP_MILLIS = 500;
	/**
	 * Tile edge in pixels, used both for tile coordinates and for the drawn size of each tile.
	 */
	private static final int TILE = 256;

	private final WeatherMapActivity mActivity;
	private final MapView mMapView;
	private final DataConverter mConverter;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * Keyed by the full tile URL, which holds style, frame time, zoom and tile, so tiles of
	 * different frames never collide.
	 */
	private final Map<String, Bitmap> mTiles = new HashMap<String, Bitmap>();
	/**
	 * URLs whose download is under way, so that repeated draws do not start a second thread for
	 * the same tile.
	 */
	private final List<String> mLoading = new ArrayList<String>();
	private final List<twcSelectLocation> mSaved = new ArrayList<twcSelectLocation>();
	/**
	 * Replaced whole, never changed in place, so readers that copy the reference see one
	 * consistent list.
	 */
	private volatile List<twcSelectLocation> mPoints = new ArrayList<twcSelectLocation>();
	private String mPointsUrl;
	private DataPointType mDataPointType = DataPointType.City;
	private WeatherOverlayStyle mStyle = WeatherOverlayStyle.Radar;
	private long mLatest;
	private int mFrame;
	private boolean mAnimating;
	private twcSelectLocation mSelected;

	private final Runnable mStep = new Runnable() {
		@Override
		public void run() {
			// Counts down and wraps from 0 back to 5, so each loop plays from the oldest frame to
			// the newest: 2, 1, 0, 5, 4, …
			mFrame = mFrame == 0 ? getMaxFrames() : mFrame - 1;
			mActivity.UpdateAnimateProgress(mFrame);
			mActivity.StartDraw(0);
			// Reposts itself, so the loop runs until Animate(false) removes it.
			mHandler.postDelayed(this, STEP_MILLIS);
		}
	};

	public twcMapOverlay(WeatherMapActivity activity, MapView mapView, DataConverter converter) {
		mActivity = activity;
		mMapView = mapView;
		mConverter = converter;
		final SharedPreferences prefs = activity.getSharedPreferences(WeatherConstants.PREF_NAME, 0);
		// The saved places come from the preferences string and are added before any points, which
		// keeps them at the lowest select indexes.
		final StringPlaces places = new StringPlaces(prefs.getString(WeatherConstants.PREF_MYLOCATIONS, ""), true);
		for (int i = 0; i < places.size(); i++) {
			mSaved.add(new twcSelectLocation(places.getLocation(i)));
		}
		// Sets mLatest before any frame time is computed.
		UpdateSeries();
	}

	public void setDataPointType(DataPointType type) {
		mDataPointType = type;
		mPoints = new ArrayList<twcSelectLocation>();
		// Clearing the last URL makes the next draw fetch again even if the view is unchanged;
		// emptying mPoints removes the old markers at once.
		mPointsUrl = null;
	}

	public DataPointType getDataPointType() {
		return mDataPointType;
	}

	public void setWeatherStyle(WeatherOverlayStyle style) {
		mStyle = style;
		// Cached tiles are dropped so that tiles of the old style are not kept.
		ClearDrawingCache();
	}

	public WeatherOverlayStyle getWeatherStyle() {
		return mStyle;
	}

	/** The balloons convert with the app's unit setting. */
	public void setUnitType(MeasurementType units) {
	}

	public boolean IsAnimating() {
		return mAnimating;
	}

	public void Animate(boolean on) {
		// Removing first keeps repeated Animate(true) calls from running two loops at double
		// speed.
		mHandler.removeCallbacks(mStep);
		mAnimating = on;
		if (on) {
			mHandler.post(mStep);
		}
	}

	public void setCurrentFrame(int frame) {
		mFrame = frame;
	}

	public int getCurrentFrame() {
		return mFrame;
	}

	public int getMaxFrames() {
		return FRAMES - 1;
	}

	/** The time of the shown frame. */
	public String getTimeStamp() {
		return new SimpleDateFormat("h:mm a", Locale.US).format(new Date(frameTime(mFrame)));
	}

	/** The series now ends at the latest whole frame interval. */
	public void UpdateSeries() {
		// Rounds down to a whole interval: at 10:37 the latest frame is 10:30, frame 1 is 10:15,
		// and so on.
		mLatest = System.currentTimeMillis() / FRAME_MILLIS * FRAME_MILLIS;
	}

	long frameTime(int frame) {
		return mLatest - frame * FRAME_MILLIS;
	}

	public void ClearDrawingCache() {
		synchronized (mTiles) {
			mTiles.clear();
		}
	}

	public int getSelectCount() {
		// Saved places come first, then layer points, then the search result, if there is one;
		// getSelectObject uses the same order.
		return mSaved.size() + mPoints.size() + (mActivity.getSearchResult() == null ? 0 : 1);
	}

	public twcSelectLocation getSelectObject(int i) {
		// A local copy, so that a list swapped in by a finished fetch cannot change between the
		// size check and the get.
		final List<twcSelectLocation> points = mPoints;
		return i < mSaved.size() ? mSaved.get(i) : i < mSaved.size() + points.size() ? points.get(i - mSaved.size()) : mActivity.getSearchResult();
	}

	public twcSelectLocation getSelected() {
		return mSelected;
	}

	public void setSelected(twcSelectLocation selected) {
		mSelected = selected;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (shadow) {
			return;
		}
		if (mStyle != WeatherOverlayStyle.None) {
			drawTiles(canvas);
		}
		if (mDataPointType != DataPointType.None) {
			final GeoPoint northWest = mapView.getProjection().fromPixels(0, 0);
			final GeoPoint southEast = mapView.getProjection().fromPixels(mapView.getWidth(), mapView.getHeight());
			// North and west come from the top-left corner, south and east from the bottom-right.
			// With two decimals, panning less than 0.01 degree gives the same URL and no new
			// fetch.
			fetchPoints(String.format(Locale.US, POINTS_URL, mDataPointType.toString(), northWest.getLatitudeE6() / 1E6,
					southEast.getLatitudeE6() / 1E6, southEast.getLongitudeE6() / 1E6, northWest.getLongitudeE6() / 1E6));
		}
		final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setTextSize(16);
		final Point point = new Point();
		for (int i = 0; i < getSelectCount(); i++) {
			final twcSelectLocation place = getSelectObject(i);
			// Stores each marker's pixel position on the place itself, via setScreen.
			mapView.getProjection().toPixels(new GeoPoint((int) (place.getlatitude() * 1E6), (int) (place.getLongitude() * 1E6)), point);
			place.setScreen(point.x, point.y);
			// Red marks the selected place, green a layer point and blue a saved place or the
			// search result. Identity is compared, which is why a fetch keeps the selected object
			// in the new list.
			paint.setColor(place == mSelected ? Color.RED : place.getDataPointLocation() != null ? Color.rgb(0, 140, 0) : Color.BLUE);
			canvas.drawCircle(point.x, point.y - 13, 8, paint);
			if (place == mSelected) {
				final String conditions = place.getBalloonText(mConverter, mActivity);
				final String text = place.getLocationName() + (conditions == null ? "" : "  " + conditions);
				final int width = (int) paint.measureText(text) + 16;
				// The balloon is 32 pixels high, from 60 to 28 above the point, centred on it,
				// with 8 pixels of padding each side of the text.
				place.setBalloon(point.x - width / 2, point.y - 60, point.x + width / 2, point.y - 28);
				paint.setColor(Color.WHITE);
				canvas.drawRect(point.x - width / 2, point.y - 60, point.x + width / 2, point.y - 28, paint);
				paint.setColor(Color.BLACK);
				canvas.drawText(text, point.x - width / 2 + 8, point.y - 38, paint);
			} else {
				// Zero bounds for every place that is not selected.
				place.setBalloon(0, 0, 0, 0);
			}
		}
		mActivity.DrawComplete();
	}

	/** Draws the tiles of the shown frame that have arrived, and asks for the others. */
	private void drawTiles(Canvas canvas) {
		final int zoom = mMapView.getZoomLevel();
		final GeoPoint topLeft = mMapView.getProjection().fromPixels(0, 0);
		// Web Mercator pixel x of the view's left edge at this zoom: at zoom 2 the world is 1024
		// pixels wide, so longitude 0 gives 512.
		final double worldTopLeftX = (topLeft.getLongitudeE6() / 1E6 + 180) / 360 * TILE * (1 << zoom);
		final double sin = Math.sin(Math.toRadians(topLeft.getLatitudeE6() / 1E6));
		// Mercator pixel y of the top edge: latitude 0 gives 0.5 × 1024 = 512 at zoom 2, and
		// latitudes toward the north get smaller values.
		final double worldTopLeftY = (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * TILE * (1 << zoom);
		final long time = frameTime(mFrame);
		// Walks whole tiles from the one under the left edge until the right edge is passed.
		for (int x = (int) Math.floor(worldTopLeftX / TILE); x * TILE < worldTopLeftX + mMapView.getWidth(); x++) {
			// Rows are kept within 0 to 2^zoom − 1, since the map does not repeat vertically.
			for (int y = Math.max(0, (int) Math.floor(worldTopLeftY / TILE)); y * TILE < worldTopLeftY + mMapView.getHeight() && y < (1 << zoom); y++) {
				// Columns wrap around the world: at zoom 2, x = −1 asks for column 3 and x = 5 for
				// column 1.
				final String url = String.format(Locale.US, TILE_URL, mStyle.toString().toLowerCase(Locale.US), time, zoom,
						((x % (1 << zoom)) + (1 << zoom)) % (1 << zoom), y);
				final Bitmap tile;
				synchronized (mTiles) {
					tile = mTiles.get(url);
				}
				if (tile != null) {
					final int left = (int) Math.round(x * TILE - worldTopLeftX);
					final int top = (int) Math.round(y * TILE - worldTopLeftY);
					canvas.drawBitmap(tile, null, new Rect(left, top, left + TILE, top + TILE), null);
				} else {
					// A missing tile is only requested here; it is drawn on the redraw that its
					// arrival posts.
					fetch(url);
				}
			}
		}
	}

	/** Fetches the points of the layer in the view, unless they are those shown or asked for already. */
	private void fetchPoints(final String url) {
		if (url.equals(mPointsUrl)) {
			return;
		}
		// Recorded before the download starts, so later draws with the same view do not start
		// another one.
		mPointsUrl = url;
		new Thread(new Runnable() {
			@Override
			public void run() {
				final List<twcSelectLocation> points = new ArrayList<twcSelectLocation>();
				try {
					final java.io.BufferedReader in = new java.io.BufferedReader(new java.io.InputStreamReader(new URL(url).openStream(), "UTF-8"));
					for (String line; (line = in.readLine()) != null;) {
						final String[] parts = line.split("\\|");
						if (parts.length == 5) {
							points.add(new twcSelectLocation(parts[1], Double.parseDouble(parts[2]), Double.parseDouble(parts[3]), parts[4], mActivity));
						}
					}
					in.close();
				} catch (Exception e) {
					// no points: the layer shows none
				}
				// Even a failed or empty download posts its list, so the layer then shows no
				// points.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// Only the newest request is applied, so a slow answer for an earlier view
						// is dropped.
						if (url.equals(mPointsUrl)) {
							// the selected point stays selected, with its balloon, in the new list
							final twcSelectLocation selected = mSelected;
							for (int i = 0; selected != null && selected.getDataPointLocation() != null && i < points.size(); i++) {
								final twcSelectLocation point = points.get(i);
								if (selected.getDataPointLocation().equals(point.getDataPointLocation())
										&& selected.getlatitude() == point.getlatitude() && selected.getLongitude() == point.getLongitude()) {
									// The found point is swapped for the selected object when name
									// and position match, so mSelected still refers to a shown
									// marker.
									points.set(i, selected);
								}
							}
							mPoints = points;
							mActivity.StartDraw(0);
						}
					}
				});
			}
		}, "twcMapPoints").start();
	}

	private void fetch(final String url) {
		synchronized (mTiles) {
			// A URL already loading is skipped under the lock shared with mTiles.
			if (mLoading.contains(url)) {
				return;
			}
			mLoading.add(url);
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				Bitmap tile = null;
				try {
					final InputStream in = new URL(url).openStream();
					tile = BitmapFactory.decodeStream(in);
					in.close();
				} catch (Exception e) {
					// no tile: that part of the layer stays empty
				}
				// A failed download only leaves mLoading, so the next draw tries that tile again.
				synchronized (mTiles) {
					mLoading.remove(url);
					if (tile != null) {
						mTiles.put(url, tile);
					}
				}
				// A redraw is posted only when there is a new tile to show.
				if (tile != null) {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							mActivity.StartDraw(0);
						}
					});
				}
			}
		}, "twcMapTile").start();
	}
}
