/*
 * Loads rows of type T from a content provider on a background thread. When the cache is empty or
 * the mode asks for it, it also makes QueryService fetch fresh data and blocks until the service
 * answers. runQuery picks the path from LoadConfig's mode, and the parser turns cursors or the
 * service's JSON into items or ContentValues. Rows the service returns are bulk-inserted into the
 * parser's URI, and each service outcome is recorded as a FetchState row in the query results
 * table and sent as progress. onPostExecute hands any list read from the cache to the callback.
 */
package com.bravario.android.data.asynctask;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.bravario.android.R;
import com.bravario.android.data.provider.BasicReceiver;
import com.bravario.android.data.provider.FetchState;
import com.bravario.android.data.provider.ProviderQuery;
import com.bravario.android.data.provider.QueryService;
import com.bravario.android.data.provider.SamContract;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public final class QueryTask<T> extends AsyncTask implements BasicReceiver.ResultListener
{
	protected final Context context;
	protected final LoadConfig params;
	protected final ResultParser<T> parser;
	protected final ResultCallback<T> resultHandler;
	/**
	 * Set from the parser at the start of runQuery, then read by onReceiveResult and
	 * publishResult, which can only run after a service request has started.
	 */
	protected Uri uri;

	@Override
	protected final Object doInBackground(Object[] args)
	{
		return runQuery();
	}

	@Override
	protected final void onPostExecute(Object list)
	{
		super.onPostExecute(list);
		// Callers that watch the table instead (SplashActivity's map pins) pass no callback.
		if (list != null && resultHandler != null) {
			resultHandler.onResult((ArrayList<T>) list);
		}
	}

	public QueryTask(final Context context, ResultCallback<T> resultHandler, final ResultParser<T> parser, final LoadConfig params)
	{
		this.context = context;
		this.resultHandler = resultHandler;
		this.parser = parser;
		this.params = params;
	}

	private ArrayList<T> runQuery()
	{
		this.uri = parser.getUri();

		// Stays null when the mode is 1 or the cursor is null, and onPostExecute then skips the
		// callback.
		ArrayList<T> adapterList = null;
		// mode 1: load from the service only
		if (params.mode == 1) {
			syncWithService();
		} else {
			final Uri modeUri = ProviderQuery.buildModeUri(this.uri, params.mode);
			final Cursor cursor = context.getContentResolver().query(modeUri, null, null, null, null);

			if (cursor != null) {
				final int count = cursor.getCount();
				if (count == 0) {
					adapterList = new ArrayList<>();
				} else {
					// With a limit of 1, only the first row is parsed, and a null item leaves the
					// list empty rather than null.
					if (params.limit == 1) {
						adapterList = new ArrayList<>(1);
						T item = this.parser.parseItem(cursor);
						if (item != null) {
							adapterList.add(item);
						}
					} else {
						adapterList = this.parser.parseList(cursor);
					}
				}
				cursor.close();
			}

			// mode 0: fall back to the service when nothing is cached
			if (adapterList == null && params.mode == 0) {
				syncWithService();
			}
		}
		return adapterList;
	}

	private void syncWithService()
	{
		// The results arrive on a looper thread of this request's own, so a pool thread that runs
		// the next task never meets a looper that this one quit.
		final HandlerThread resultThread = new HandlerThread("QueryTask");
		resultThread.start();
		Handler handler = new Handler(resultThread.getLooper());
		final BasicReceiver receiver = new BasicReceiver(handler);
		receiver.setListener(this);

		final Intent intent = new Intent(Intent.ACTION_SYNC, null, context, QueryService.class);
		intent.putExtra("receiver", receiver);
		intent.putExtra("command", 7);
		params.applyToIntent(intent);

		// The receiver travels in the intent so the service reports back through onReceiveResult
		// on the result thread.
		QueryService.enqueue(context, intent);

		// This blocks the worker thread until quitLooper runs on the result thread; onReceiveResult
		// does that when the request ends, in success or failure.
		try {
			resultThread.join();
		} catch (InterruptedException ignored) {
		}
	}

	@Override
	public final void onReceiveResult(int resultCode, Bundle resultData)
	{
		// Codes -2 and -1 are failures, 0 is an interim status that leaves the looper running, and
		// 1 is a finished fetch. Each final case quits the looper first, but the loop exits only
		// after the current message returns, so join in syncWithService also waits for the rest of
		// this method, including the row update.
		switch (resultCode)
		{
			case -2:
			case -1:
				quitLooper();
				// Code -2 reports a fixed no-data message, while -1 reports the service's own
				// message.
				final String[] errors = new String[] {resultCode == -2 ? context.getString(R.string.sam_still_has_no_data) : resultData.getString("message")};
				publishResult(3, 0, errors, null);
			break;

			case 0:
				publishResult(1, 0, null, null);
			break;

			case 1:
				quitLooper();
				final String jsonString = resultData.getString("data", null);
				try
				{
					final Map<String, String> meta = new HashMap<>();
					final ContentValues[] data = this.parser.parseContentValues(jsonString, meta);

					// A totalResults entry in meta overrides the parsed row count; for example, 20
					// rows with totalResults "120" report 120.
					String totalResults = meta.get("totalResults");
					int resultCount = data.length;
					if (totalResults != null) {
						resultCount = Integer.parseInt(totalResults);
					}

					// The rows are written into the parser's URI before the state row reports
					// status 2.
					context.getContentResolver().bulkInsert(uri, data);
					publishResult(2, resultCount, null, meta);

				} catch (Exception ex)
				{
					// Any failure while parsing, reading the count or inserting is reported as
					// status 3 with a generic error message.
					final String[] err = new String[] {context.getString(R.string.sam_internal_error)};
					publishResult(3, 0, err, null);
				}
			break;
		}
	}

	private static void quitLooper()
	{
		try
		{
			// Quits the calling thread's looper; for calls from onReceiveResult this is the result
			// thread that syncWithService joins.
			final Looper looper = Looper.myLooper();
			if (looper != null) {
				// available since android 4.3
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
					looper.quitSafely();
				} else {
					looper.quit();
				}
			}
		} catch (Exception ignored)
		{
		}
	}

	private void publishResult(final int status, final int totalResults, final String[] errors, final Map<String, String> meta)
	{
		// The state row is matched by originUri equal to this task's URI; the other fields are
		// passed as -1, null or 0.
		final FetchState fetchState = new FetchState(uri, -1L, null,
														  status, totalResults, 0, errors, -1L, meta);

		context.getContentResolver().update(SamContract.QueryResultsColumns.contentUri, fetchState.toContentValues(),
											"originUri=?", new String[] {uri.toString()});

		// Progress carries the status and the total, for example (2, 120) after a finished fetch.
		publishProgress(status, totalResults);
	}
}
