/*
 * Turns alerts, storm cells and hurricanes into the JSON that the interactive web map draws, and
 * builds the callout texts and icons shown for them. Each converter fills one object and returns
 * it as the only element of a new array. A JSONException is printed, and the array still holds
 * whatever was put before it. Shared helpers turn colors into "#rrggbb" strings and point lists
 * into flat arrays of latitude and longitude strings. Hurricane markers have a current and a
 * forecast form for each of the three storm types, both in the JSON index and in the callout
 * picture.
 */
package com.weather.Weather.util;

import android.content.Context;
import android.graphics.Color;
import android.text.format.DateFormat;

import com.belronor.android.framework.settings.helpers.WarningStyle;
import com.belronor.android.framework.settings.helpers.WarningTypeSelector;
import com.belronor.android.framework.ui.map.TwcGeoPoint;
import com.belronor.android.framework.wxdata.geodata.items.hurricanes.Hurricane;
import com.belronor.android.framework.wxdata.geodata.items.hurricanes.HurricanePosition;
import com.belronor.android.framework.wxdata.geodata.items.stormcells.StormCell;
import com.belronor.android.framework.wxdata.geodata.items.ww.WatchWarningBox;
import com.solveren.Weather.R;
import com.weather.Weather.map.interactive.webmap.InteractiveWebMapActivity;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The web map's geo data as the page draws them: one JSON object in an array per item, with its id
 * and its points as latitude, longitude pairs in degrees; and the texts and icons of their callouts.
 */
public final class GeoDataUtil {
	private GeoDataUtil() {
	}

	/** The alert's area in the style the map's settings give its type. */
	public static JSONArray Alert2JSON(Context context, String id, WatchWarningBox warningBox) {
		// The context must be the interactive web map activity, or the cast throws
		// ClassCastException. The alert's type and subtype pick the style from that activity's
		// settings.
		final WarningStyle style = ((InteractiveWebMapActivity) context).getSettingsAccessor()
				.getWarningStyle(new WarningTypeSelector(warningBox.getType(), warningBox.getSubType()));
		final JSONObject jobject = new JSONObject();
		try {
			jobject.put("id", id);
			if (style.drawFilled) {
				// The color is sent without its alpha, and the alpha becomes an opacity from 0 to
				// 1. A fill of 0x80FF0000 gives "#ff0000" and 128 / 255, about 0.502.
				jobject.put("drawFilled", true).put("fillColor", hex(style.fillColor)).put("fillOpacity", Color.alpha(style.fillColor) / 255f);
			}
			if (style.drawOutlined) {
				jobject.put("drawOutlined", true).put("outlineColor", hex(style.outlineColor)).put("outlineOpacity", Color.alpha(style.outlineColor) / 255f);
			}
			jobject.put("points", points(warningBox.getPolygon().getGeoPoints()));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return new JSONArray().put(jobject);
	}

	public static JSONArray StormCell2JSON(StormCell stormCell) {
		final JSONObject jobject = new JSONObject();
		try {
			// The id comes from the cell itself, not from a parameter. The position is a single
			// lat and lon pair written as strings, not a points array.
			jobject.put("id", stormCell.getStormId()).put("lat", Float.toString(stormCell.getLatitude())).put("lon", Float.toString(stormCell.getLongitude()))
					.put("severity", stormCell.getSeverity()).put("direction", stormCell.getDirection()).put("speed", stormCell.getSpeed());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return new JSONArray().put(jobject);
	}

	/** The cone, the track, and a marker (index, latitude, longitude) for each position. */
	public static JSONArray Hurricane2JSON(Context context, String id, Hurricane hurricane) {
		final JSONObject jobject = new JSONObject();
		try {
			jobject.put("id", id).put("coneColor", hex(hurricane.getForecastCone().getColor()));
			jobject.put("conePoints", points(hurricane.getForecastCone().getGeoPoints()));
			jobject.put("trackPoints", points(hurricane.getTrack().getGeoPoints()));
			final JSONArray icons = new JSONArray();
			// Each position adds three strings to one flat array, so the page reads the array in
			// threes. getGeoY fills the latitude slot: a current hurricane at 25.5, -80.2 adds
			// "4", "25.5", "-80.2".
			for (HurricanePosition position : hurricane.getPositions()) {
				icons.put(Integer.toString(getMarkerIndex(position))).put(Float.toString(position.getGeoY())).put(Float.toString(position.getGeoX()));
			}
			jobject.put("icons", icons);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return new JSONArray().put(jobject);
	}

	private static String hex(int color) {
		// Masking with 0xFFFFFF drops the alpha byte, and %06x pads with zeros, so 0xFF0000FF
		// gives "#0000ff".
		return String.format("#%06x", color & 0xFFFFFF);
	}

	private static JSONArray points(List<TwcGeoPoint> geoPoints) {
		final JSONArray points = new JSONArray();
		for (TwcGeoPoint geo : geoPoints) {
			// Coordinates are kept in millionths of a degree, so 33500000 becomes "33.5". An empty
			// list gives an empty array.
			points.put(Float.toString(geo.getLatitudeE6() / 1000000f)).put(Float.toString(geo.getLongitudeE6() / 1000000f));
		}
		return points;
	}

	/**
	 * The page's marker for the position: tropical storm 0 (1 when forecast), tropical depression 2
	 * (3), hurricane 4 (5), and -1 for no marker.
	 */
	public static int getMarkerIndex(HurricanePosition position) {
		final int offset = position.isCurrent() ? 0 : 1;
		switch (position.getType()) {
		case TROPICAL_STORM:
			return offset;
		case TROPICAL_DEPRESSION:
			return 2 + offset;
		case HURRICANE:
			return 4 + offset;
		// Any other type gets -1, which Hurricane2JSON still writes into the icons array.
		default:
			return -1;
		}
	}

	/** The same markers as pictures for the callout. */
	public static int getMarkerResId(HurricanePosition position) {
		final boolean isCurrent = position.isCurrent();
		switch (position.getType()) {
		case TROPICAL_STORM:
			return isCurrent ? R.drawable.tropical_storm : R.drawable.hurricane_yellow;
		case TROPICAL_DEPRESSION:
			return isCurrent ? R.drawable.depression : R.drawable.hurricane_green;
		case HURRICANE:
			return isCurrent ? R.drawable.hurricane : R.drawable.hurricane_red;
		default:
			// Other types get the platform's transparent color, so the callout always receives a
			// resource, one that draws nothing.
			return android.R.color.transparent;
		}
	}

	public static String getHurricanePositionDescription(Context context, HurricanePosition position) {
		final StringBuilder builder = new StringBuilder();
		// Only hurricane positions get the strength line. Every position then gets direction,
		// speed, maximum winds and valid time, and each line ends in a newline except the last.
		if (HurricanePosition.Type.HURRICANE == position.getType()) {
			builder.append(context.getString(R.string.geo_callout_hurricane_strength)).append(' ').append(position.getStrength()).append('\n');
		}
		builder.append(context.getString(R.string.geo_callout_storm_direction)).append(' ').append(position.getDirection()).append('\n');
		// Speed and maximum winds both go through the geo_callout_speed format string, which takes
		// the number as its argument.
		builder.append(context.getString(R.string.geo_callout_storm_speed)).append(' ').append(context.getString(R.string.geo_callout_speed, position.getSpeed())).append('\n');
		builder.append(context.getString(R.string.geo_callout_hurricane_max_winds)).append(' ').append(context.getString(R.string.geo_callout_speed, position.getMaxWinds())).append('\n');
		return builder.append(context.getString(R.string.geo_callout_date)).append(' ').append(position.getValidTime()).toString();
	}

	/** Speed and heading when the cell moves, then the date and time it was seen. */
	public static String getStormCellDescription(Context context, StormCell stormCell) {
		final StringBuilder builder = new StringBuilder();
		// A speed of zero or below leaves out both the speed and the heading lines, so a still
		// cell shows only its date and time.
		if (stormCell.getSpeed() > 0) {
			builder.append(context.getString(R.string.geo_callout_storm_speed)).append(' ').append(context.getString(R.string.geo_callout_speed, stormCell.getSpeed())).append('\n');
			builder.append(context.getString(R.string.geo_callout_storm_direction)).append(' ').append(stormCell.getDirection()).append("\u00b0\n");
		}
		// Date and time are formatted separately with the device's own formats, so they follow the
		// user's locale and 12 or 24 hour setting.
		builder.append(context.getString(R.string.geo_callout_date)).append(' ').append(DateFormat.getDateFormat(context).format(stormCell.getValidTime())).append('\n');
		return builder.append(context.getString(R.string.geo_callout_time)).append(' ').append(DateFormat.getTimeFormat(context).format(stormCell.getValidTime())).toString();
	}

	/** The cell's icon by severity, 0 for a severity without one. */
	public static int getStormCellIconResourceId(int severity) {
		switch (severity) {
		case 0:
			return R.drawable.non_svr_new;
		case 4:
		case 7:
			return R.drawable.meso_new;
		case 3:
			return R.drawable.hail_new;
		case 8:
		case 11:
		case 12:
		case 15:
			return R.drawable.tvs_new;
		// Any severity not listed, negatives included, returns 0, which is never a valid resource
		// id.
		default:
			return 0;
		}
	}
}
