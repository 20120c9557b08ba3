/*
 * Converts provider cursors into typed items and service JSON into ContentValues for QueryTask,
 * and names the URI that QueryTask queries and fills.
 */
package com.bravario.android.data.asynctask;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONException;

public interface ResultParser<T>
{
	public ArrayList<T> parseList(Cursor cursor);
	public T parseItem(Cursor cursor);
	public ContentValues[] parseContentValues(String jsonString, Map<String, String> meta) throws JSONException;
	public Uri getUri();
}
