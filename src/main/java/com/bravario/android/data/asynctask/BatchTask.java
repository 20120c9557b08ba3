/*
 * Applies content-provider inserts, updates and deletes on a background thread through the
 * application context's ContentResolver, one at a time in the order given. Each BatchOperation
 * carries its type, URI, values and selection. doInBackground runs the operations, stores each
 * outcome as a BatchResult at the same index as its operation, and publishes the number finished
 * so far as progress.
 */
package com.bravario.android.data.asynctask;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.bravario.android.util.AppLog;
import com.bravario.android.util.FormValidator;

public class BatchTask extends AsyncTask<BatchTask.BatchOperation, Integer, BatchTask.BatchResult[]>
{
	private static final String TAG = "SAM" + BatchTask.class.getSimpleName();

	public static enum OperationType
	{
		INSERT,
		UPDATE,
		DELETE
	}

	/**
	 * Outcome of one operation. An insert carries the returned URI with a count of -1, while an
	 * update or delete carries the affected row count with a null URI.
	 */
	public static final class BatchResult
	{
		public final BatchTask.BatchOperation operation;
		public final Uri insertedUri;
		public final int count;

		public BatchResult(final BatchOperation operation, final Uri insertedUri)
		{
			this.operation = operation;
			this.insertedUri = insertedUri;
			this.count = -1;
		}

		public BatchResult(final BatchOperation operation, final int count)
		{
			this.operation = operation;
			this.count = count;
			this.insertedUri = null;
		}
	}

	public static final class BatchOperation
	{
		public final OperationType type;
		public final Uri uri;
		public final ContentValues values;
		public final String[] projection;
		public final String selection;
		public final String[] selectionArgs;
		public final String sortOrder;

		/**
		 * Builds an UPDATE whose values must be non-null; its selection and arguments are null,
		 * and they are passed to the resolver that way.
		 */
		public BatchOperation(final Uri uri, final ContentValues cv)
		{
			this(OperationType.UPDATE, uri, cv);
			FormValidator.requireNonNull("cv", cv);
		}

		private BatchOperation(final OperationType type, final Uri uri, final ContentValues cv)
		{
			FormValidator.requireNonNull("type", type);
			FormValidator.requireNonNull("uri", uri);
			this.type = type;
			this.uri = uri;
			this.values = cv;
			projection = null;
			selection = null;
			selectionArgs = null;
			sortOrder = null;
		}
	}

	protected final Context context;

	public BatchTask(final Context context)
	{
		// Keeps only the application context, so the running task holds no reference to a caller's
		// activity.
		this.context = context.getApplicationContext();
	}

	@Override
	protected BatchResult[] doInBackground(final BatchOperation... operations)
	{
		// Null or empty input gives an empty array, never null.
		if (operations == null || operations.length == 0)
		{
			AppLog.logInfo(TAG, "Nothing to do!");
			return new BatchResult[0];
		}

		final ContentResolver cr = this.context.getContentResolver();
		final BatchResult[] results = new BatchResult[operations.length];
		int i = 0;
		for (final BatchOperation operation : operations)
		{
			// A cancellation stops before the next operation starts, and the slots for operations
			// that never ran stay null.
			if (isCancelled())
			{
				break;
			}
			final BatchResult result;
			switch (operation.type)
			{
				case INSERT:
					result = new BatchResult(operation, cr.insert(operation.uri, operation.values));
				break;
				case UPDATE:
					result = new BatchResult(operation, cr.update(operation.uri, operation.values, operation.selection, operation.selectionArgs));
				break;
				case DELETE:
					result = new BatchResult(operation, cr.delete(operation.uri, operation.selection, operation.selectionArgs));
				break;
				default:
					throw new UnsupportedOperationException(operation.type + " not implemented!");
			}
			results[i] = result;
			// Progress is the count completed so far, for example 3 after the third of five
			// operations.
			publishProgress(++i);
		}
		return results;
	}
}
