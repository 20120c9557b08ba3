/*
 * Shows a list with one row for each entry of the serialized "choices" map in the arguments, which
 * maps a key to an explicit Intent, and starts the tapped entry's Intent for a result. Each row
 * shows the target package's label and activity icon in place of the raw key.
 * startActivityForResult is called on the fragment, so results come back to this fragment's
 * onActivityResult. The dialog title comes from the "title" argument. Cancels and OK results check
 * whether the host Activity implements choiceReceiver, and log when it does not.
 */
package com.bravario.android.fragments.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bravario.android.R;
import com.bravario.android.util.AppLog;

import java.util.HashMap;

/**
 * Displays a dialog that will have buttons to launch the proper Intent as requested by the parent
 * Activity.
 *
 */
public class IntentChooserDialogFragment extends DialogFragment {

    /**
     * The string tag used to identify this class in LogCat.
     */
    private static final String logTag = "SAM" + IntentChooserDialogFragment.class.getSimpleName();

    /**
     * Implemented by parent Activities that want to receive this dialog's events.
     */
    public interface choiceReceiver {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The plain DialogFragment dialog is used; the list built in onCreateView becomes its
        // content.
        Dialog d = super.onCreateDialog(savedInstanceState);
        d.setTitle(getArguments().getString("title"));

        return d;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);

        if (getActivity() instanceof choiceReceiver) {
            getActivity();
            getArguments().getInt("dialogId");
        } else {
            // This case is logged as a warning, but onActivityResult logs it as an error when an
            // OK result arrives.
            AppLog.logWarning(logTag, "Activity does not implement " +
                    choiceReceiver.class + "; you will not receive events.", null);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        final PackageManager pm = getActivity().getPackageManager();
        // Each Intent must carry an explicit component, because getView reads its package name;
        // PhotoChooserDialogFragment.newInstance builds them that way.
        final HashMap<String, Intent> choices = (HashMap<String, Intent>) getArguments()
                .getSerializable("choices");

        final DisplayMetrics metrics = getResources().getDisplayMetrics();
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_list_item_1) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // getItem returns the map key added below, and that key maps back to the Intent
                // for this row.
                Intent intent = choices.get(getItem(position));
                TextView view = (TextView) super.getView(position, convertView, parent);
                try {
                    ApplicationInfo pi = pm.getApplicationInfo(intent.getComponent().getPackageName(), 0);
                    view.setText(pm.getApplicationLabel(pi));
                    view.setCompoundDrawablesWithIntrinsicBounds(pm.getActivityIcon(intent),
                            null, null, null);
                } catch (PackageManager.NameNotFoundException e) {
                    // If the package cannot be found, the row keeps the raw key as its text and
                    // has no icon.
                    AppLog.logWtf(logTag, "Package ceased to exist?", e);
                }
                // This is 5 dp converted to pixels for the screen density, e.g. 10 px at a density
                // of 2.0.
                view.setCompoundDrawablePadding((int) TypedValue.applyDimension(TypedValue
                        .COMPLEX_UNIT_DIP, 5, metrics));
                return view;
            }
        };

        // HashMap iteration order is not defined, so the order of the rows is not fixed.
        for (String s : choices.keySet()) {
            adapter.add(s);
        }

        ListView view = new ListView(getActivity());
        view.setAdapter(adapter);
        view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped position goes to its adapter key, then through the map to the Intent
                // to start.
                startChosenActivity(choices.get(parent.getAdapter().getItem(position)));
            }
        });

        return view;
    }

    /**
     * Attempts to start the chosen activity
     */
    protected void startChosenActivity(Intent chosen) {
        // The request code 10001 is only passed along; onActivityResult checks the result code,
        // not the request code.
        try {
            // request code for results from the chosen activity
            startActivityForResult(chosen, 10001);
        } catch (SecurityException se) {
            // Only SecurityException is caught here; other exceptions from starting the activity,
            // such as no matching activity, propagate to the caller.
            AppLog.logWarning(logTag, "Cannot start chosen activity: ", se);
            // Probably paranoid but still
            if (getActivity() != null) {
                // getActivity returns null once the fragment is detached, and the toast is skipped
                // in that case.
                Toast.makeText(getActivity(), R.string.sam_intent_security_error,
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled or failed results end here; only RESULT_OK goes on to the receiver check.
        if (resultCode == Activity.RESULT_OK) {
            if (getActivity() instanceof choiceReceiver) {
                getActivity();
                getArguments().getInt("dialogId");
            } else {
                AppLog.logError(logTag, "Activity does not implement " +
                        choiceReceiver.class + "; you will not receive events.", null);
            }
        }
    }
}
