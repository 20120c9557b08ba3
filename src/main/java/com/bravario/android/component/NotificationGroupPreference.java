/*
 * Settings row with an email icon and a push icon that together store one integer under the
 * preference key: 0 for neither, 1 for email only, 2 for push only, 3 for both. onSetInitialValue
 * loads the stored value into state. Building the row view uses state to set both icons' selection
 * and images, and each icon tap rewrites the value. Push can be toggled only when the push icon's
 * tag is listed in the android:entries array; otherwise the icon is invisible but keeps its layout
 * space.
 */
package com.bravario.android.component;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bravario.android.R;

import java.util.Arrays;

public class NotificationGroupPreference extends Preference {

	protected int state = 0;
	protected ImageView emailIcon;
	protected ImageView pushIcon;
	protected String[] values;
	
	public NotificationGroupPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The preference's XML must give android:entries as an array resource. Without it the
		// resource id falls back to 0 and the string array lookup fails.
		values = getContext().getResources().getStringArray(
				attrs.getAttributeResourceValue(
						"http://schemas.android.com/apk/res/android",
						"entries",
						0));
	}
	
	@Override
	protected View onCreateView(ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.sam_settings_notification_item, null);
		emailIcon = (ImageView) view.findViewById(R.id.email_notification);
		emailIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (emailIcon.isSelected()) {
					emailIcon.setSelected(false);
					emailIcon.setImageResource(R.drawable.email_notif_off);
				} else {
					emailIcon.setSelected(true);
					emailIcon.setImageResource(R.drawable.email_notif_on);
				}
				// Derives the stored code from both icons: email on and push off gives 1, and
				// tapping push after that gives 3. commit saves at once, and state keeps an
				// in-memory copy for the next view rebuild.
				int notiOpt = emailIcon.isSelected() && pushIcon.isSelected() ? 3 : 
					(emailIcon.isSelected() ? 1 : (pushIcon.isSelected() ? 2 : 0));
				SharedPreferences.Editor editor = getEditor();
				editor.putInt(getKey(), notiOpt);
				editor.commit();
				state = notiOpt;
			}
		});
		pushIcon = (ImageView) view.findViewById(R.id.push_notification);
		if (Arrays.asList(values).contains(pushIcon.getTag().toString())) {
			pushIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (pushIcon.isSelected()) {
						pushIcon.setSelected(false);
						pushIcon.setImageResource(R.drawable.push_notif_off);
					} else {
						pushIcon.setSelected(true);
						pushIcon.setImageResource(R.drawable.push_notif_on);
					}
					int notiOpt = emailIcon.isSelected() && pushIcon.isSelected() ? 3 : 
						(emailIcon.isSelected() ? 1 : (pushIcon.isSelected() ? 2 : 0));
					SharedPreferences.Editor editor = getEditor();
					editor.putInt(getKey(), notiOpt);
					editor.commit();
					state = notiOpt;
				}
			});
		} else pushIcon.setVisibility(View.INVISIBLE);
		
		// Restores both icons from state, treating any value other than 1, 2 or 3 as both off.
		if (state == 3) {
			emailIcon.setSelected(true);
			emailIcon.setImageResource(R.drawable.email_notif_on);
			pushIcon.setSelected(true);
			pushIcon.setImageResource(R.drawable.push_notif_on);
		} else if (state == 1) {
			emailIcon.setSelected(true);
			emailIcon.setImageResource(R.drawable.email_notif_on);
			pushIcon.setSelected(false);
			pushIcon.setImageResource(R.drawable.push_notif_off);
		} else if (state == 2) {
			emailIcon.setSelected(false);
			emailIcon.setImageResource(R.drawable.email_notif_off);
			pushIcon.setSelected(true);
			pushIcon.setImageResource(R.drawable.push_notif_on);
		} else {
			emailIcon.setSelected(false);
			emailIcon.setImageResource(R.drawable.email_notif_off);
			pushIcon.setSelected(false);
			pushIcon.setImageResource(R.drawable.push_notif_off);
		}
		return view;
	}
	
	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		return a.getInt(index, 0);
	}
	
	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		// Uses the saved int when one exists. Otherwise it takes the default and persists it, so
		// the key holds a value before the first tap.
		int state = restoreValue ? getPersistedInt(0) : (Integer) defaultValue;
		if (!restoreValue) persistInt(state);
		this.state = state;
	}
}
