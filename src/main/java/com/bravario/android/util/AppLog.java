/*
 * Wraps each android.util.Log level so that the message also goes to the Crashlytics log, and at
 * debug level and above any non-null Throwable is also sent through Crashlytics.logException,
 * before the platform logger runs. Each Crashlytics call has its own try block that swallows any
 * Exception, so a failure there never stops the Log call or reaches the caller. Every method
 * returns the int that the Log method returns.
 */
package com.bravario.android.util;

import android.util.Log;

public final class AppLog
{

	public static int logVerbose(final String tag, final String msg) {
		try {
			if (msg != null) {
				com.crashlytics.android.Crashlytics.log(msg);
			}
		} catch (final Exception q) {
		}
		// With a null Throwable, Log.v writes the same output as its two-argument form.
		return Log.v(tag, msg, null);
	}

	public static int logDebug(final String tag, final String msg, final Throwable t) {
		try {
			if (msg != null) {
				com.crashlytics.android.Crashlytics.log(msg);
			}
		} catch (final Exception q) {
		}
		// Because the message and the exception each have their own try block, a failure while
		// logging the message does not skip the exception report.
		try {
			if (t != null) {
				com.crashlytics.android.Crashlytics.logException(t);
			}
		} catch (final Exception q) {
		}
		return Log.d(tag, msg, t);
	}

	public static int logInfo(final String tag, final String msg) {
		try {
			if (msg != null) {
				com.crashlytics.android.Crashlytics.log(msg);
			}
		} catch (final Exception q) {
		}
		return Log.i(tag, msg, null);
	}

	public static int logWarning(final String tag, final String msg, final Throwable t) {
		try {
			if (msg != null) {
				com.crashlytics.android.Crashlytics.log(msg);
			}
		} catch (final Exception q) {
		}
		try {
			if (t != null) {
				com.crashlytics.android.Crashlytics.logException(t);
			}
		} catch (final Exception q) {
		}
		return Log.w(tag, msg, t);
	}

	public static int logError(final String tag, final String msg, final Throwable t) {
		try {
			if (msg != null) {
				com.crashlytics.android.Crashlytics.log(msg);
			}
		} catch (final Exception q) {
		}
		try {
			if (t != null) {
				com.crashlytics.android.Crashlytics.logException(t);
			}
		} catch (final Exception q) {
		}
		return Log.e(tag, msg, t);
	}

	public static int logWtf(final String tag, final String msg, final Throwable t) {
		try {
			com.crashlytics.android.Crashlytics.log(msg);
		} catch (final Exception q) {
		}
		try {
			if (t != null) {
				com.crashlytics.android.Crashlytics.logException(t);
			}
		} catch (final Exception q) {
		}
		return Log.wtf(tag, msg, t);
	}
}
