/*
 * Serves two SQLite tables, saved locations and a weather-data table, through a content provider.
 * onCreate opens the database once through DatabaseHelper, which creates or upgrades the schema,
 * and every CRUD method then uses the shared db field. Each call first classifies its URI with
 * uriMatcher as the locations collection, a single location by numeric id, or the weather-data
 * table; any other URI is logged and rejected with IllegalArgumentException.
 */
package com.weather.Weather.startup;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

public final class LocationListProvider extends ContentProvider {
	private static final String			AUTHORITY				= "com.weather.Weather.startup.LocationListProvider";
	public static final String			FROM_FOLLOWME			= "fromFollowMe";
	public static final String			FROM_WIDGET				= "fromWidget";
	public static final String			CURRENT_LOCATION		= "currentLocation";
	public static final String			HOME_LOCATION			= "homeLocation";
	public static final String			FOLLOWME_LOCATION		= "followMeLocation";
	public static final String			KEY						= "key";
	public static final String			NICKNAME				= "nickname";
	public static final String			TYPE					= "type";
	public static final String			_ID						= "_id";

	public static final Uri				CONTENT_URI_LOCATIONS	= Uri.parse("content://" + AUTHORITY + "/locations");
	public static final Uri				CONTENT_URI_WEATHERDATA	= Uri.parse("content://" + AUTHORITY + "/weatherdata");

	private static final String			DATABASE_NAME			= "TwcLocationsDatabase";
	/**
	 * Raising this runs onUpgrade on existing databases: a version 1 database is migrated in
	 * place, and any other older version is dropped.
	 */
	private static final int			DATABASE_VERSION		= 2;
	private static final String			LOCATIONS_TABLE			= "Locations";
	private static final String			WEATHERDATA_TABLE		= "WeatherData";

	private static final String			LOCATIONS_PATH			= "locations";
	private static final String			WEATHERDATA_PATH		= "weatherdata";
	/**
	 * These are the match codes uriMatcher returns; the static block registers the literal values
	 * 1, 2 and 3, so those must stay equal to these constants.
	 */
	private static final int			LOCATIONS				= 1;
	private static final int			LOCATION_ID				= 2;
	private static final int			WEATHER_DATA			= 3;

	private static final UriMatcher		uriMatcher;
	/**
	 * Opened once in onCreate and reused by every CRUD method.
	 */
	private SQLiteDatabase				db						= null;

	// CREATE_LOCATIONS >>--Locations---------------------------------

	private static final String			CREATE_LOCATIONS		= "CREATE TABLE Locations ("
			+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ "cID TEXT, "
			+ "city TEXT, "
			+ "country TEXT, "
			+ "countryCode TEXT, "
			+ "dma TEXT, "
			+ "elv INTEGER, "
			+ "forecastID TEXT, "
			+ "idx INTEGER, "
			+ KEY
			+ " TEXT, "
			+ "lat REAL, "
			+ "lng REAL, "
			+ "name TEXT, "
			+ NICKNAME
			+ " TEXT, "
			+ "obsID TEXT, "
			+ "parentLoc TEXT, "
			+ "rgn4 TEXT, "
			+ "rgn9 TEXT, "
			+ "score REAL, "
			+ "state TEXT, "
			+ TYPE + " INTEGER, "
			+ "tz REAL, "
			+ "zip TEXT, "
			+ "zoneInfo TEXT, "
			+ FROM_FOLLOWME
			+ " TEXT, "
			+ FROM_WIDGET
			+ " TEXT"
			+ ")";

	// CREATE_WEATHERDATA >>--Weather Data(alphabetical)---------------------------------

	private static final String			CREATE_WEATHERDATA		= "CREATE TABLE WeatherData (" +
			"_ID INTEGER PRIMARY KEY AUTOINCREMENT, " +
			CURRENT_LOCATION
			+ " INTEGER, " +
			FOLLOWME_LOCATION
			+ " INTEGER, " +
			HOME_LOCATION
			+ " INTEGER" +
			")";

	static {
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI(AUTHORITY, LOCATIONS_PATH, 1);
		// The # wildcard matches only a numeric segment, so locations/7 maps to LOCATION_ID while
		// locations/abc matches nothing.
		uriMatcher.addURI(AUTHORITY, LOCATIONS_PATH + "/#", 2);
		uriMatcher.addURI(AUTHORITY, WEATHERDATA_PATH, 3);
	}

	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(final Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(final SQLiteDatabase db) {
			// Creates both tables, then seeds WeatherData with one row whose three location
			// columns are -1, so an update of WEATHER_DATA has a row to change from the start.
			db.execSQL(CREATE_LOCATIONS);
			db.execSQL(CREATE_WEATHERDATA);

			final ContentValues values = new ContentValues();
			values.put(CURRENT_LOCATION, -1);
			values.put(HOME_LOCATION, -1);
			values.put(FOLLOWME_LOCATION, -1);
			db.insert(WEATHERDATA_TABLE, CURRENT_LOCATION, values);
		}

		@Override
		public void onUpgrade(final SQLiteDatabase db, final int oldVer, final int newVer) {
			// Only a move from version 1 keeps data, by adding the new columns; any other old
			// version drops both tables and rebuilds them empty apart from the seed row.
			if (oldVer == 1) {
				upgradeToVersion2(db);
			}
            else {
				db.execSQL("DROP TABLE IF EXISTS " + LOCATIONS_TABLE);
				db.execSQL("DROP TABLE IF EXISTS " + WEATHERDATA_TABLE);
				onCreate(db);
			}
		}

		@Override
		public void onOpen(final SQLiteDatabase db) {
		}

        /**
         * Adds the follow-me columns of version 2 and fills the existing rows: every location gets
         * 'false' for fromFollowMe and the weather row gets -1, the same value onCreate seeds.
         */
        private void upgradeToVersion2(final SQLiteDatabase db) {
			db.execSQL("ALTER TABLE " + LOCATIONS_TABLE
					+ " ADD COLUMN " + FROM_FOLLOWME
					+ " TEXT;");

			db.execSQL("ALTER TABLE " + WEATHERDATA_TABLE
					+ " ADD COLUMN " + FOLLOWME_LOCATION
					+ " INTEGER;");

			db.execSQL("UPDATE " + LOCATIONS_TABLE
					+ " SET " + FROM_FOLLOWME
					+ " = 'false';");

			db.execSQL("UPDATE " + WEATHERDATA_TABLE
					+ " SET " + FOLLOWME_LOCATION
					+ " = -1;");
		}
	}

	@Override
	public int delete(final Uri uri, final String selection, final String[] selectionArgs) {
		int count = 0;
		// Returns the number of rows removed; for an unmatched URI unsupportedUri throws, so the
		// zero count is never returned for it.
		switch (uriMatcher.match(uri)) {
			case LOCATIONS:
				count = db.delete(LOCATIONS_TABLE, selection, selectionArgs);
				break;
			case LOCATION_ID:
				final String id = uri.getPathSegments().get(1);
				// The id restriction is ANDed with any caller selection: id 7 with selection name
				// = ? gives _id = 7 AND (name = ?), and the parentheses keep an OR inside the
				// selection from widening the match.
				count = db.delete(LOCATIONS_TABLE, _ID + " = " + id +
						(!TextUtils.isEmpty(selection) ? " AND ("
								+ selection + ')' : ""), selectionArgs);
				break;
			case WEATHER_DATA:
				count = db.delete(WEATHERDATA_TABLE, selection, selectionArgs);
				break;
			default:
				unsupportedUri(uri.toString(), "delete");
		}
		return count;
	}

	@Override
	public String getType(final Uri uri) {
		String ret = null;
		switch (uriMatcher.match(uri)) {
			case LOCATIONS:
				ret = "vnd.android.cursor.dir/vnd.weather.dal.locations";
				break;
			case LOCATION_ID:
				ret = "vnd.android.cursor.item/vnd.weather.dal.locations";
				break;
			case WEATHER_DATA:
				ret = "vnd.android.cursor.item/vnd.weather.dal.weatherdata";
				break;
			default:
				unsupportedUri(uri.toString(), "getType");
		}
		return ret;
	}

	@Override
	public Uri insert(final Uri uri, final ContentValues initialValues) {
		long rowID;
		Uri ret = null;

		switch (uriMatcher.match(uri)) {
			case LOCATIONS:
				// SQLiteDatabase.insert returns -1 on failure, which leaves ret null; on success
				// the new row's URI is returned, for example .../locations/12 for row 12.
				// LOCATION_ID is not accepted here and throws like any unknown URI.
				rowID = db.insert(LOCATIONS_TABLE, "", initialValues);
				if (rowID >= 0) {
					ret = ContentUris.withAppendedId(CONTENT_URI_LOCATIONS, rowID);
				}
				break;
			case WEATHER_DATA:
				rowID = db.insert(WEATHERDATA_TABLE, "", initialValues);
				if (rowID >= 0) {
					ret = ContentUris.withAppendedId(CONTENT_URI_WEATHERDATA, rowID);
				}
				break;
			default:
				unsupportedUri(uri.toString(), "insert");
		}
		return ret;
	}

	@Override
	public boolean onCreate() {
		// The guard lets a repeated call keep the open database; getWritableDatabase creates or
		// upgrades the file through DatabaseHelper before it returns.
		if (db == null) {
			final Context context = getContext();
			final DatabaseHelper dbHelper = new DatabaseHelper(context);
			db = dbHelper.getWritableDatabase();
		}
		return db != null;
	}

	@Override
	public Cursor query(final Uri uri, final String[] projection, final String selection,
			final String[] selectionArgs, final String sortOrder) {
		final SQLiteQueryBuilder sqlBuilder = new SQLiteQueryBuilder();
		switch (uriMatcher.match(uri)) {
			case LOCATIONS:
				sqlBuilder.setTables(LOCATIONS_TABLE);
				break;
			case LOCATION_ID:
				// SQLiteQueryBuilder combines this id clause with the caller's selection, so a row
				// must satisfy both.
				sqlBuilder.appendWhere(_ID + " = " + uri.getPathSegments().get(1));
				sqlBuilder.setTables(LOCATIONS_TABLE);
				break;
			case WEATHER_DATA:
				sqlBuilder.setTables(WEATHERDATA_TABLE);
				break;
			default:
				unsupportedUri(uri.toString(), "query");
		}
		return sqlBuilder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public int update(final Uri uri, final ContentValues values, final String selection, final String[] selectionArgs) {
		int count = 0;
		switch (uriMatcher.match(uri)) {
			case LOCATIONS:
				count = db.update(LOCATIONS_TABLE, values, selection, selectionArgs);
				break;
			case LOCATION_ID:
				// Restricts the update to the id from the path the same way delete does, ANDing
				// any caller selection.
				count = db.update(LOCATIONS_TABLE, values, _ID + " = " + uri.getPathSegments().get(1) +
						(!TextUtils.isEmpty(selection) ? " AND ("
								+ selection + ')' : ""), selectionArgs);
				break;
			case WEATHER_DATA:
				count = db.update(WEATHERDATA_TABLE, values, selection, selectionArgs);
				break;
			default:
				unsupportedUri(uri.toString(), "update");
		}
		return count;
	}

	/**
	 * Logs under the tag DAL and always throws IllegalArgumentException, so the code after each
	 * switch runs only for matched URIs.
	 */
	private void unsupportedUri(final String uri, final String op) {
		final String s = "LocationListProvider (" + op + ") unsupported URI: " + uri;
		Log.e("DAL", s);
		throw new IllegalArgumentException(s);
	}
}
