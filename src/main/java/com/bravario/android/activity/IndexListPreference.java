package com.bravario.android.activity;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

/**
 * A list preference that stores the position of the chosen entry value as an int, as
 * SettingsActivity and GpsUtil read privacy_location_range (preferences.xml).
 */
public class IndexListPreference extends ListPreference {

	public IndexListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected boolean persistString(String value) {
		int index = findIndexOfValue(value);
		return index >= 0 && persistInt(index);
	}

	@Override
	protected String getPersistedString(String defaultReturnValue) {
		CharSequence[] values = getEntryValues();
		int index = getPersistedInt(-1);
		if (values == null || index < 0 || index >= values.length) {
			return defaultReturnValue;
		}
		return values[index].toString();
	}
}
