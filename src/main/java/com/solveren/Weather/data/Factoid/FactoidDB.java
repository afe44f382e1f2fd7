/*
 * Stores factoids, each a title and a description, in one SQLite table created through an open
 * helper. A caller makes the object and must call open() before any read or write, since db stays
 * null until then, and close() when done. deleteAllFactoids followed by insertFactoid refills the
 * table, and fetchFirstFactoid reads back the earliest row.
 */
package com.solveren.Weather.data.Factoid;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The factoids of the day, kept in the database "factoids".
 */
public class FactoidDB {

	private static final String DATABASE_NAME = "factoids";
	private static final int DATABASE_VERSION = 1;
	static final String TABLE = "factoids";
	static final String TITLE = "title";
	static final String DESCRIPTION = "description";

	private final DatabaseHelper helper;
	private SQLiteDatabase db;

	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + TITLE + " TEXT, " + DESCRIPTION + " TEXT)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// A version change discards every stored row and rebuilds the table; nothing is
			// carried over.
			db.execSQL("DROP TABLE IF EXISTS " + TABLE);
			onCreate(db);
		}
	}

	public FactoidDB(Context context) {
		helper = new DatabaseHelper(context);
	}

	public FactoidDB open() {
		db = helper.getWritableDatabase();
		return this;
	}

	public void close() {
		helper.close();
	}

	public void deleteAllFactoids() {
		db.delete(TABLE, null, null);
	}

	public long insertFactoid(String title, String description) {
		final ContentValues values = new ContentValues();
		values.put(TITLE, title);
		values.put(DESCRIPTION, description);
		// Returns the new row's id, or -1 when the insert fails.
		return db.insert(TABLE, null, values);
	}

	/** The title and description of the first factoid kept, or null when there is none. */
	public String[] fetchFirstFactoid() {
		// Ordering by the autoincrement _id with a limit of 1 picks the earliest inserted row
		// still present.
		final android.database.Cursor cursor = db.query(TABLE, new String[] { TITLE, DESCRIPTION }, null, null, null, null, "_id", "1");
		try {
			return cursor.moveToFirst() ? new String[] { cursor.getString(0), cursor.getString(1) } : null;
		} finally {
			// Closing in finally releases the cursor even when reading a column throws.
			cursor.close();
		}
	}
}
