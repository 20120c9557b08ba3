/*
 * Shows a dialog for choosing search filters (gender, interested-in, age range, distance, photo
 * requirement and, optionally, a destination) and passes the result to the host activity.
 * newInstance reads the saved SearchCriteria from SAMApplication and packs its values into the
 * fragment arguments. onCreateView binds the views, and onActivityCreated, which runs after it,
 * sets up the spinners and listeners and then fills the views from those arguments. The Search
 * button checks the input, saves the destination text to shared preferences, builds a new
 * SearchCriteria and hands it to the activity through searchCriteriaReceiver. The activity is
 * checked for that interface on every event rather than stored once.
 */
package com.bravario.android.fragments.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.bravario.android.R;
import com.bravario.android.SAMApplication;
import com.bravario.android.data.model.Profile;
import com.bravario.android.data.model.SearchCriteria;
import com.bravario.android.profile.MetadataViewFactory;
import com.bravario.android.util.AppLog;
import com.bravario.android.util.GpsUtil;

/**
 * Dialog that allows users to choose search criteria.
 *
 */
@SuppressWarnings("JavadocReference")
public class SearchCriteriaDialogFragment extends DialogFragment {
	protected static final String LOG_TAG = "SAM" + SearchCriteriaDialogFragment.class.getSimpleName();
	/**
	 * View references are bound in onCreateView and first read in onActivityCreated, so none of
	 * them can be used before the view exists.
	 */
	EditText destinationInput;
	Spinner genderSpinner;
	EditText ageMinInput;
	EditText ageMaxInput;
	Spinner interestedInSpinner;
	SeekBar distanceSeekBar;
	TextView distanceLabel;
	TextView titleView;
	CheckBox requirePhotoCheck;
	Button searchButton;

	/**
	 *
	 * Start here. This is the easiest way to create a new fragment.
	 *
	 * @param app App instance.
	 * @param forceRequirePhoto If true, user must filter on people with photos only.
	 * @param destinationString Set the default value of the search destination field to this value.
	 * @param showDestinationSelector If true, show the destination selector.
	 * @return New dialog.
	 */
	public static SearchCriteriaDialogFragment newInstance(SAMApplication app, boolean forceRequirePhoto, String destinationString, boolean showDestinationSelector) {
		// The argument keys written here must match the ones onActivityCreated reads back. That
		// method calls getArguments() directly, so the fragment has to be created through this
		// factory.
		SearchCriteria searchCriteria = app.loadSearchCriteria();
		Bundle args = new Bundle();
		args.putBoolean("showDest", showDestinationSelector);
		if(destinationString != null) {
			args.putString("destinationText", destinationString);
		}
		args.putInt("gender", searchCriteria.getGender());
		args.putInt("interestedIn", searchCriteria.getInterestedIn());
		args.putInt("ageFrom", searchCriteria.getAgeFrom());
		args.putInt("ageTo", searchCriteria.getAgeTo());
		args.putInt("distance", searchCriteria.getDistance());
		// A forced photo requirement overrides the saved preference. The checkbox still starts
		// checked but can be unchecked by the user.
		if(!forceRequirePhoto) {
			args.putBoolean("requirePhoto", searchCriteria.getRequirePhoto());
		} else {
			args.putBoolean("requirePhoto", true);
		}
		SearchCriteriaDialogFragment fragment = new SearchCriteriaDialogFragment();
		fragment.setArguments(args);
		return fragment;
	}
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		dialog.setTitle(R.string.sam_sam_search);
		return dialog;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View layout = inflater.inflate(R.layout.sam_search_criteria, container, false);
		titleView = (TextView) layout.findViewById(R.id.tvSearchTitle);
		destinationInput = (EditText) layout.findViewById(R.id.sam_search_destination);
		genderSpinner = (Spinner) layout.findViewById(R.id.sam_search_gender);
		ageMinInput = (EditText) layout.findViewById(R.id.sam_search_age_min);
		ageMaxInput = (EditText) layout.findViewById(R.id.sam_search_age_max);
		interestedInSpinner = (Spinner) layout.findViewById(R.id.sam_search_interested_in);
		distanceSeekBar = (SeekBar) layout.findViewById(R.id.sam_search_distance);
		distanceLabel = (TextView) layout.findViewById(R.id.sam_search_label_distance);
		requirePhotoCheck = (CheckBox) layout.findViewById(R.id.sam_search_require_photo);
		searchButton = (Button) layout.findViewById(R.id.sam_search_search);
		return layout;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// When the destination is hidden, the click handler's emptiness check on it is skipped,
		// because that check only applies to a visible field.
		if(!getArguments().getBoolean("showDest",false)) {
			destinationInput.setVisibility(View.GONE);
		} else {
			titleView.setText(getString(R.string.dest_search_title));
		}

		MetadataViewFactory.populateSpinnerWithEmpty(getActivity(), genderSpinner, Profile.getGenderListPlural(getActivity()), false, null);
		MetadataViewFactory.populateSpinnerWithEmpty(getActivity(), interestedInSpinner, Profile.getGenderListPlural(getActivity()), false, null);
		// Progress runs from 0 to 199 and maps to 1 to 200 km. The label shows progress + 1, and
		// the search sends (progress + 1) * 1000. For example, progress 49 shows 50 km and sends
		// 50000.
		distanceSeekBar.setMax(199);
		genderSpinner.setVisibility(View.VISIBLE);
		interestedInSpinner.setVisibility(View.VISIBLE);
		distanceSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				updateDistanceLabel(progress + 1);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
		searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Basic sanity check of input.
				String destinationString = destinationInput.getText().toString();
				// Only presence is checked here. The age fields are parsed later with
				// Integer.parseInt, and nothing compares the minimum with the maximum.
				if(destinationInput.getVisibility() == View.VISIBLE && TextUtils.isEmpty(destinationString)) {
					Toast.makeText(getActivity(), getString(R.string.sam_search_destination_missing), Toast.LENGTH_LONG).show();
					return;
				}
				if(TextUtils.isEmpty(ageMinInput.getText())) {
					Toast.makeText(getActivity(), R.string.sam_search_age_missing, Toast.LENGTH_LONG).show();
					return;
				}
				if(TextUtils.isEmpty(ageMaxInput.getText())) {
					Toast.makeText(getActivity(), R.string.sam_search_age_missing, Toast.LENGTH_LONG).show();
					return;
				}

				// If the activity lacks the callback interface, nothing is saved and the dialog
				// stays open; only a warning is logged.
				if(getActivity() instanceof SearchCriteriaDialogFragment.searchCriteriaReceiver) {
					// Remember where the user searched.
					SharedPreferences.Editor editor = getActivity().getSharedPreferences("shrdPrfs_search_destiny", Context.MODE_PRIVATE).edit();
					editor.putString("search_destiny", destinationString);
					editor.commit();

					SearchCriteriaDialogFragment.searchCriteriaReceiver callback = (SearchCriteriaDialogFragment.searchCriteriaReceiver) getActivity();
					// Spinner selections are turned back into gender ids by their display text,
					// through Profile.getGenderId.
					callback.onCriteriaSet(
							new SearchCriteria(
									Profile.getGenderId(getActivity(), (String) genderSpinner.getSelectedItem()),
									Profile.getGenderId(getActivity(), (String) interestedInSpinner.getSelectedItem()),
									Integer.parseInt(ageMinInput.getText().toString()),
									Integer.parseInt(ageMaxInput.getText().toString()),
									requirePhotoCheck.isChecked(),
									(distanceSeekBar.getProgress() * 1000) + 1000),
							destinationString);
					// dismiss() does not count as a cancel, so onCriteriaCancelled is not sent
					// after a successful search.
					SearchCriteriaDialogFragment.this.dismiss();
				} else {
					AppLog.logWarning(LOG_TAG, "Activity does not implement " + SearchCriteriaDialogFragment.searchCriteriaReceiver.class + "; you will not receive events.", null);
				}
			}
		});

		// Views are filled after the listeners are attached. This lets setProgress below update
		// the distance label through onProgressChanged.
		Bundle args = getArguments();
		if (args.containsKey("destinationText")) {
			destinationInput.setText(args.getString("destinationText"));
		}
		// Stored gender ids are converted to display strings and selected by text, mirroring the
		// getGenderId lookup used on search.
		MetadataViewFactory.selectSpinnerItem(genderSpinner, Profile.getGenderString(getActivity(), args.getInt("gender"), true));
		MetadataViewFactory.selectSpinnerItem(interestedInSpinner, Profile.getGenderString(getActivity(), args.getInt("interestedIn"), true));
		ageMinInput.setText(Integer.toString(args.getInt("ageFrom")));
		ageMaxInput.setText(Integer.toString(args.getInt("ageTo")));
		// This reverses the search formula. For example, 50000 becomes (50000 - 1000) / 1000 = 49.
		// A value of 1500 rounds down to 0, and values under 1000 give a negative number, which
		// SeekBar clamps to 0.
		distanceSeekBar.setProgress((args.getInt("distance") - 1000) / 1000);
		if(distanceSeekBar.getProgress() == 0) {
			// We update on progress change, so we need to do this manually when the value doesn't change.
			updateDistanceLabel(1);
		}
		// The listener is attached only after the initial setChecked, so restoring the saved state
		// does not fire onPhotoRequirementChanged.
		requirePhotoCheck.setChecked(args.getBoolean("requirePhoto",true));
		requirePhotoCheck.setOnCheckedChangeListener((buttonView, isChecked) -> {
			if(getActivity() instanceof SearchCriteriaDialogFragment.searchCriteriaReceiver) {
				((SearchCriteriaDialogFragment.searchCriteriaReceiver) getActivity()).onPhotoRequirementChanged(isChecked);
			}
		});
	}

	/** Update the distance label. */
	public final void updateDistanceLabel(int progressKm) {
		// The kilometre value is passed as a float, together with its mile conversion from
		// GpsUtil.kmToMiles, to the sam_search_distance format string.
		distanceLabel.setText(String.format(getString(R.string.sam_search_distance), (float) progressKm, GpsUtil.kmToMiles(progressKm)));
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// Runs on a user cancel, such as Back or a touch outside the dialog, but not on the
		// dismiss() after a search.
		super.onCancel(dialog);
		if(getActivity() instanceof SearchCriteriaDialogFragment.searchCriteriaReceiver) {
			((SearchCriteriaDialogFragment.searchCriteriaReceiver) getActivity()).onCriteriaCancelled();
		} else {
			AppLog.logWarning(LOG_TAG, "Activity does not implement " + SearchCriteriaDialogFragment.searchCriteriaReceiver.class + "; you will not receive events.", null);
		}
	}

	/**
	 * Callbacks the host activity can implement. Search and cancel log a warning when it is
	 * missing, while photo-toggle events are silently dropped.
	 */
	public interface searchCriteriaReceiver {
		/**
		 * This is nice. Let's you know the criteria someone selected, as well as any destination search param.
		 * @param searchCriteria Search criteria.
		 * @param destination Location search value. If you care about it.
		 */
		void onCriteriaSet(SearchCriteria searchCriteria, String destination);

		/**
		 * Notify that user either checked or unchecked the require-photo checkbox.
		 * @param isChecked True if it's checked now.
		 */
		void onPhotoRequirementChanged(boolean isChecked);

		/** Notify when the dialog has been cancelled. */
		void onCriteriaCancelled();
	}
}
