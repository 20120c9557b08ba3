/*
 * Shows a titled list of Choice items in a dialog and reports the pick, or a cancellation, to the
 * hosting activity when that activity implements choiceReceiver. newInstance stores a fixed title,
 * a dialog id of 0 and the choices array in the arguments; onCreateDialog sets the title, and
 * onCreateView builds a ListView whose ArrayAdapter shows each Choice through toString. Picking a
 * row notifies the receiver and then dismisses, while a cancel goes through onCancel. If the
 * activity lacks the interface, both paths only log a warning.
 */
package com.bravario.android.fragments.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.bravario.android.R;
import com.bravario.android.util.AppLog;

import java.io.Serializable;

public class BasicChooserDialogFragment
extends DialogFragment {
	
	/*
	 * Statics and defaults
	 */
	
	private static final String TAG =
		"SAM" + BasicChooserDialogFragment.class.getSimpleName();
	
	/*
	 * Internal class
	 */
	
	/**
	 * Receiver callbacks
	 */
	public interface choiceReceiver {
		/**
		 * Called when the user picks one of the choices.
		 * @param chosen Choice
		 */
		void onChoiceSelected(Choice chosen);
		/**
		 * Called when the dialog is cancelled instead of a row being picked.
		 */
		void onChoiceCancelled();
	}
	
	/**
	 * Wrapper for a single choice.
	 */
	public static class Choice implements Serializable {
		public String label;
		/**
		 * Must hold a Serializable value because the whole Choice array travels in the arguments
		 * Bundle.
		 */
		public Serializable value;
		
		@Override
		public String toString() {
			// simple_list_item_1 rows show each item's toString, so the label is the row text.
			return label;
		}
	}
	

	public BasicChooserDialogFragment() {
		super();
	}

	/**
	 * The title comes from the same string resource whatever the choices are.
	 */
	public static BasicChooserDialogFragment newInstance(Context context, Choice[] choices) {
		Bundle args = new Bundle();
		args.putInt("dialogId", 0);
		String title = context.getString(R.string.sam_sam_multiple_geocode_prompt);
		args.putString("title", title);
		args.putSerializable("choices", choices);
		BasicChooserDialogFragment ret = new BasicChooserDialogFragment();
		ret.setArguments(args);
		return ret;
	}

	/* (non-Javadoc)
	 * @see android.support.v4.app.DialogFragment#onCreateDialog(android.os.Bundle)
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// super builds the plain Dialog that will host the list from onCreateView; only the title
		// is added here.
		Dialog ret = super.onCreateDialog(savedInstanceState);
		ret.setTitle(getArguments().getString("title"));
		return ret;
	}

	/* (non-Javadoc)
	 * @see android.support.v4.app.DialogFragment#onCancel(android.content.DialogInterface)
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		// Only a cancel reaches this; the dismiss() after a pick does not call onCancel.
		if (getActivity() instanceof choiceReceiver)  {
			choiceReceiver receiver = (choiceReceiver) getActivity();
			int id = getArguments().getInt("dialogId");
			receiver.onChoiceCancelled();
		}
		else {
			AppLog.logWarning(TAG, "Activity does not implement " + choiceReceiver.class + "; you will not receive events.", null);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// Must come back as the Choice[] that newInstance stored under the same key.
		Choice[] choices = (Choice[]) getArguments().getSerializable("choices");
		ArrayAdapter<Choice> adapter = new ArrayAdapter<Choice>(getActivity(), android.R.layout.simple_list_item_1, choices);
		ListView ret = new ListView(getActivity());
		ret.setAdapter(adapter);
		
		ret.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		        // Read from the adapter, so this is the same Choice object shown at that row.
		        Choice choice = (Choice) parent.getAdapter().getItem(position);
		        if (getActivity() instanceof choiceReceiver)  {
					choiceReceiver receiver = (choiceReceiver) getActivity();
					int ssid = getArguments().getInt("dialogId");
					receiver.onChoiceSelected(choice);
				}
				else {
					AppLog.logWarning(TAG, "Activity does not implement " + choiceReceiver.class + "; you will not receive events.", null);
				}
		        // Dismisses whether or not a receiver got the choice.
		        dismiss();
			}
		});
		return ret;
	}
}
