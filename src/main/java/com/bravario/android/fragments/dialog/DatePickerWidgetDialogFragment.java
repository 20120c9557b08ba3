package com.bravario.android.fragments.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;

import com.bravario.android.R;
import com.bravario.android.util.AppLog;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Dialog with an inline DatePicker widget and explicit Set/Cancel buttons.
 */
public class DatePickerWidgetDialogFragment
extends DialogFragment
implements DatePicker.OnDateChangedListener {
	
	/*
	 * Statics and defaults
	 */
	
	private static final String TAG = "SAM" + DatePickerWidgetDialogFragment.class.getSimpleName();
	
	DateFormat dateFormat;
	DatePicker datePicker;
	TextView selectedDateView;
	/**
	 * These fields are set in onViewCreated and updateSelectedDate.
	 */
	Calendar selectedDate;
	
	/**
	 * Callbacks invoked by the date picker dialog
	 */
	public interface DatePickerDialogListener {
		void onDateSelected(String pickerTag, Date selectedDate);
	}

	/**
	 * Sets the text in the <code>selectedDateView</code> control.
	 */
	private void updateSelectedDate(int year, int month, int dayOfMonth) {
		// A fresh Calendar keeps the current time of day, and month is zero-based.
		selectedDate = Calendar.getInstance();
		selectedDate.set(year, month, dayOfMonth);
		// The label looks like "Sat, 01/Jan/2000" and uses the default locale.
		String dateStr = dateFormat.format(selectedDate.getTime());
		selectedDateView.setText(dateStr);
	}

	
	/*
	 * Private data
	 */
	
	protected DatePickerDialogListener listener;
	
	public DatePickerWidgetDialogFragment() {
		super();
	}

	/**
	 * Create a new dialog.
	 * @param date Date the latest selectable date; ignored unless after the epoch
	 * @param year int
	 * @param month int
	 * @param day int
	 * @return DatePickerWidgetDialogFragment
	 */
	public static DatePickerWidgetDialogFragment newInstance(
		Date date, int year, int month, int day
	) {
		// date must not be null. A maximum is stored only if it is after the epoch; otherwise
		// there is no limit.
		long msMaxDate = date.getTime();
		Bundle args = new Bundle();
		if (msMaxDate > 0) args.putLong("maxDate", msMaxDate);
		// These are always stored, so passing -1 for any part opens the picker on today.
		args.putInt("year", year);
		args.putInt("month", month);
		args.putInt("day", day);
		DatePickerWidgetDialogFragment ret = new DatePickerWidgetDialogFragment();
		ret.setArguments(args);
		return ret;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return super.onCreateDialog(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.view_date_picker, container);
	}

	/**
	 * onViewCreated() part of inflating and initializing the DatePickerWidget.
	 * @param view View
	 * @param savedInstanceState Bundle
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Format for the selected-date label
		dateFormat = new SimpleDateFormat("EEE, dd/MMM/yyyy");
		
		datePicker = (DatePicker) view.findViewById(R.id.datePicker);
		selectedDateView = (TextView) view.findViewById(R.id.selectedDate);
		
		// Set up which date we're looking at.
		long msMaxDate = 0;
		// Same defaults as the dialog version: -1 marks a missing part and 0 means no maximum.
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
			if (msMaxDate > 0) {
				cal = Calendar.getInstance();
				cal.setTimeInMillis(msMaxDate);
				// One year before the maximum's year stays below the limit regardless of today's
				// month and day.
				year = cal.get(Calendar.YEAR) - 1;
			}
		}
		
		// Init the datepicker and enforce date constraints
		datePicker.init(year, month, day, this);
		// The cast is a no-op; the earlier init call also made this fragment the change listener,
		// so every change reaches selectedDate.
		try {
			DatePicker picker = ((DatePicker) datePicker);
			Calendar cal = Calendar.getInstance();
			// The earliest selectable date is 1 January 1888, local time.
			cal.set(1888, Calendar.JANUARY, 1, 0, 0, 0);
			picker.setMinDate(cal.getTimeInMillis());
			if (msMaxDate > 0) picker.setMaxDate(msMaxDate);
		}
		catch (NoSuchMethodError e) {
			// On platforms lacking these methods, the picker keeps no limits.
			AppLog.logWarning(TAG, "Can't set min/max dates: device/Android version is too old.", null);
		}
		
		// This needs dateFormat and selectedDateView set above. It fills the label and
		// selectedDate before any change happens.
		updateSelectedDate(year, month, day);
		
		((Button) view.findViewById(R.id.btnCancel)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancel dismisses without any callback.
				dismiss();
			}
		});
		
		((Button) view.findViewById(R.id.btnSet)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog is dismissed first, then the date is reported with this fragment's
				// tag so the host can tell pickers apart.
				dismiss();
				if (selectedDate != null) {
					listener.onDateSelected(getTag(), selectedDate.getTime());
				}
				else {
					// As a fallback, the current moment is reported.
					selectedDate = Calendar.getInstance();
					listener.onDateSelected(getTag(), selectedDate.getTime());
				}
			}
		});
		
	}
	
	@Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        try {
        	// Non-activity contexts leave listener unset, and a host of the wrong type is only
        	// logged.
        	if (activity instanceof Activity)
            listener = (DatePickerDialogListener) activity;
        }
        catch (ClassCastException e) {
        	AppLog.logWarning(TAG, "You have decided to not implement the '"
                + DatePickerDialogListener.class.getSimpleName()
                + "' interface.  You will not be getting the callback!", null);
        }
    }

	/**
	 * Modifies the <code>selectedDate</code> field when the widget changes.
	 * @param view DatePicker
	 * @param year int
	 * @param monthOfYear int
	 * @param dayOfMonth int
	 */
	@Override
	public void onDateChanged(DatePicker view, int year, int monthOfYear,
			int dayOfMonth) {
		updateSelectedDate(year, monthOfYear, dayOfMonth);
	}

}
