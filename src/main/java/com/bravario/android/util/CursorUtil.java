/*
 * Copies one or two string columns of every row of a Cursor into an array or a map, moving from
 * the first row to past the last.
 */
package com.bravario.android.util;

import android.database.Cursor;

import java.util.HashMap;
import java.util.Map;

public final class CursorUtil {
    /**
     * The array is sized by getCount, and the cursor is left after its last row, so callers must
     * reposition it before reading again.
     */
    public static String[] readColumnStrings(Cursor cursor, int column) {
        cursor.moveToFirst();
        String[] strs = new String[cursor.getCount()];
        int i = 0;
        while (!cursor.isAfterLast()) {
            strs[i] = cursor.getString(column);
            cursor.moveToNext();
            i++;
        }
        return strs;
    }

    public static Map<String, String> readColumnMap(Cursor cursor, int keyColumn, int valueColumn) {
        cursor.moveToFirst();
        Map<String, String> map = new HashMap<>(cursor.getCount());
        // An empty cursor gives an empty map; a duplicate key keeps the
        // later row's value.
        while (!cursor.isAfterLast()) {
            map.put(cursor.getString(keyColumn), cursor.getString(valueColumn));
            cursor.moveToNext();
        }
        return map;
    }
}
