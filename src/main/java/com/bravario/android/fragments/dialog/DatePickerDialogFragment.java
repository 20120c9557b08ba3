/*
 * Shows a platform DatePickerDialog seeded from optional "year", "month", "day" and "maxDate"
 * arguments, and falls back to today when any of the three date parts is missing. The picker's
 * range is bounded from January 1888 up to maxDate when one is given. onAttach keeps the activity
 * as the listener when it implements DatePickerDialogListener, and onDateSet turns the picked
 * fields into a Date.
 */
package com.bravario.android.fragments.dialog;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;

import com.bravario.android.util.AppLog;

import java.util.Calendar;
import java.util.Date;

public class DatePickerDialogFragment
extends DialogFragment
implements DatePickerDialog.OnDateSetListener {
	
	/*
	 * Statics and defaults
	 */
	
	private static final String TAG = "SAM" + DatePickerDialogFragment.class.getSimpleName();
	
	/*
	 * Internal class
	 */
	
	/**
	 * Listener interface the hosting activity may implement.
	 */
	public interface DatePickerDialogListener {
	}
	
	/*
	 * Private data
	 */
	
	protected DatePickerDialogListener listener; 
	
	public DatePickerDialogFragment() {
		super();
	}

	/* Dialog -----------------------------------------------------------------*/

	/* (non-Javadoc)
	 * @see android.support.v4.app.DialogFragment#onCreateDialog(android.os.Bundle)
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// 0 and -1 mean "not supplied"; Calendar months run from 0 for January, so -1 never
		// matches a real month.
		long msMaxDate = 0;
		int year = -1;
		int month = -1;
		int day = -1;
		Bundle args = getArguments();
		if (args != null) {
			msMaxDate = args.containsKey("maxDate") ? args.getLong("maxDate") : 0;
			year = args.containsKey("year") ? args.getInt("year") : -1;
			month = args.containsKey("month") ? args.getInt("month") : -1;
			day = args.containsKey("day") ? args.getInt("day") : -1;
		}
		// All three parts are needed: year 2020 and day 5 with no month shows today and logs a
		// warning.
		if (year == -1 || month == -1 || day == -1) {
			// Invalid date
			if (year != -1 || month != -1 || day != -1) {
				AppLog.logWarning(TAG, "Invalid date: " + year + "/" + month + "/" + day, null);
			}
			// But show today if we don't have a date
			Calendar cal = Calendar.getInstance();
			year = cal.get(Calendar.YEAR);
			month = cal.get(Calendar.MONTH);
			day = cal.get(Calendar.DAY_OF_MONTH);
			// With a max date, the year becomes the max date's year minus one while month and day
			// stay today's: max in 2005 on 3 March gives 3 March 2004.
			if (msMaxDate > 0) {
				cal = Calendar.getInstance();
				cal.setTimeInMillis(msMaxDate);
				year = cal.get(Calendar.YEAR) - 1;
			}
		}
		// Passing this makes onDateSet run when the user confirms.
		Dialog ret =
			new DatePickerDialog(getActivity(), this, year, month, day);
		try {
			// getDatePicker, setMinDate and setMaxDate are missing on older API levels; there the
			// call throws NoSuchMethodError, caught below, and the dialog still shows without
			// limits.
			DatePicker picker = ((DatePickerDialog) ret).getDatePicker();
			Calendar cal = Calendar.getInstance();
			// Month 0 is January; the milliseconds left from getInstance stay, so the minimum
			// lands within a second of midnight.
			cal.set(1888, 0, 1, 0, 0, 0);
			picker.setMinDate(cal.getTimeInMillis());
			if (msMaxDate > 0) picker.setMaxDate(msMaxDate);
		}
		catch (NoSuchMethodError e) {
			AppLog.logWarning(TAG, "Can't set min/max dates: device/Android version is too old.", null);
		}
		return ret;
	}
	
	@Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // A context that is not an Activity is skipped; an Activity without the interface throws
        // ClassCastException here and the listener stays null.
        try {
        	if (activity instanceof Activity)
            listener = (DatePickerDialogListener) activity;
        }
        catch (ClassCastException e) {
        	AppLog.logWarning(TAG, "You have decided to not implement the '"
                + DatePickerDialogListener.class.getSimpleName()
                + "' interface.  You will not be getting the callback!", null);
        }
    }

	/* (non-Javadoc)
	 * @see android.app.DatePickerDialog.OnDateSetListener#onDateSet(android.widget.DatePicker, int, int, int)
	 */
	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		Calendar cal = Calendar.getInstance();
		// Only the date fields are set, so the Calendar keeps the current time of day.
		cal.set(year, monthOfYear, dayOfMonth);
		String tag = getTag();
		Date date = cal.getTime();
	}
	
}
