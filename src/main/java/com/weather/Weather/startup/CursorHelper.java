/*
 * Reads a database cursor's columns by name, so callers need no index lookups; a SQL NULL comes
 * back as null for String and BigDecimal and as 0 for int and long.
 */
package com.weather.Weather.startup;

import android.database.Cursor;

import java.math.BigDecimal;

class CursorHelper {
    private final Cursor cursor;

    CursorHelper(final Cursor cursor) {
        this.cursor = cursor;
    }

    String getString(final String key) {
        final int index = cursor.getColumnIndex(key);
        return !cursor.isNull(index) ? cursor.getString(index) : null;
    }

    BigDecimal getBigDecimal(final String key) {
        final int index = cursor.getColumnIndex(key);
        // The column's text is parsed with new BigDecimal, so text that is not a decimal number
        // throws NumberFormatException.
        return !cursor.isNull(index) ? new BigDecimal(cursor.getString(index)) : null;
    }

    int getInt(final String key) {
        final int index = cursor.getColumnIndex(key);
        return !cursor.isNull(index) ? cursor.getInt(index) : 0;
    }

    long getLong(final String key) {
        final int index = cursor.getColumnIndex(key);
        return !cursor.isNull(index) ? cursor.getLong(index) : 0;
    }
}
