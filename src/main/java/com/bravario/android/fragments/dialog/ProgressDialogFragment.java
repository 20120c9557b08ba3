package com.bravario.android.fragments.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bravario.android.R;
import com.bravario.android.util.AppLog;

/**
 * {@link DialogFragment} that displays a loader with an optional message.  Provides callbacks
 * through {@link ProgressDialogFragment.FragmentDialogListener}.  If the main Activity does not
 * implement the listener and the Dialog is cancellable, a warning will be logged on attach.
 */
public class ProgressDialogFragment extends DialogFragment {

    /**
     * The string tag used to identify this class in LogCat.
     */
    private static final String logTag = "SAM" + ProgressDialogFragment.class.getSimpleName();
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The dialog style must be set in onCreate, before onCreateDialog builds the dialog.
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.LoaderDialog);
    }
    @Override
    public Dialog onCreateDialog(final Bundle savedState) {
        final Dialog dialog = super.onCreateDialog(savedState);
        return dialog;
    }
    /**
     * Creates a new instance using the specified parameters.  Title and message are optional;
     * pass 0 to leave either out.
     *
     * The Dialog will not be cancellable.
     *
     * @param context the application context to get resources
     * @param title title to display
     * @param message message to display
     *
     * @return a new ProgressDialogFragment instance configured with the specified options
     */
    public static ProgressDialogFragment newInstance(Context context, int title, int message) {
        // A resource id of 0 or less leaves that text out. Dialogs made this way are never
        // cancellable.
        return newInstance((title > 0) ? context.getString(title) : null,
                (message > 0) ? context.getString(message) : null,
                false);
    }
    /**
     * Creates a new instance using the specified parameters.  Configures the Dialog
     * appropriately to show progress information to the user.
     *
     * @param title the optional consumable title
     * @param message the optional consumable message
     * @param cancellable indicates if the dialog may be cancelled by touching outside of it
     *
     * @return a new ProgressDialogFragment instance configured with the specified options
     */
    public static ProgressDialogFragment newInstance(final CharSequence title,
                                                     final CharSequence message,
                                                     final boolean cancellable) {
        Bundle args = new Bundle();

        // Empty title or message values are not stored at all.
        if (!TextUtils.isEmpty(title)) {
            args.putString("title", title.toString());
        }

        if (!TextUtils.isEmpty(message)) {
            args.putString("msg", message.toString());
        }

        args.putBoolean("cancellable", cancellable);

        ProgressDialogFragment f = new ProgressDialogFragment();
        f.setArguments(args);
        return f;
    }

    /**
     * {@inheritDoc}
     *
     * Adds the Dialog with commitAllowingStateLoss() so it may be shown after the state was saved.
     */
    @Override
    public void show(FragmentManager manager, String tag) {
        // commitAllowingStateLoss lets the dialog be added after onSaveInstanceState without
        // throwing. The added fragment may then be missing after the state is restored.
        FragmentTransaction ft = manager.beginTransaction();
        ft.add(this, tag);

        ft.commitAllowingStateLoss();
    }

    /** {@inheritDoc} */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);

        if (listener != null) {
            listener.onCancelled(this.getTag());
        }
    }

    public ProgressDialogFragment() {

    }

    /** {@inheritDoc} */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.loader, container);
        ((RelativeLayout) rootView.findViewById(R.id.stateLoader)).setVisibility(View.VISIBLE);
        titleView = (TextView) rootView.findViewById(R.id.txtLoaderTitle);
        messageView = (TextView) rootView.findViewById(R.id.txtLoaderText);
        // Overridden in onActivityCreated from the "cancellable" argument.
        getDialog().setCanceledOnTouchOutside(true);

        // Disables cancelling by default; onActivityCreated re-enables it when the dialog is
        // cancellable.
        setCancelable(false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /** {@inheritDoc} */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle args = getArguments();

        if (args != null) {
            titleView.setText(args.getString("title"));
            messageView.setText(args.getString("msg"));
            boolean cancellable = args.getBoolean("cancellable");
            // This runs after super.onActivityCreated has applied setCancelable(false).
            // Dialog.setCanceledOnTouchOutside(true) also makes the dialog cancelable again, so a
            // "cancellable" dialog can be closed by back or outside touch, and any other dialog by
            // neither.
            getDialog().setCanceledOnTouchOutside(cancellable);
        }
    }

    /**
     * {@inheritDoc}
     *
     * Attempts to cast the parent Activity as a {@link FragmentDialogListener}.  If the cast
     * fails and the Dialog is cancellable, a warning will be logged.  This method will try to
     * cast the parent Activity for every attach.  In this way, the listener can change over the
     * Fragment lifecycle if this is an external Fragment going between Activities.
     */
    @Override
    public void onAttach(Context activityContext) {
        super.onAttach(activityContext);

        try {
            // For a context that is not an Activity, the listener keeps its previous value.
            if (activityContext instanceof Activity) {
                Activity activity = (Activity) activityContext;
                listener = (FragmentDialogListener) activity;
            }
        } catch (ClassCastException e) {
            // The warning is logged only for cancellable dialogs, since only those are described
            // as delivering onCancelled.
            if (getArguments().getBoolean("cancellable")) {
                AppLog.logWarning(logTag, "Activity does not implement "
                        + FragmentDialogListener.class.getSimpleName()
                        + "; you will not receive events.", null);
            }
        }
    }

    /**
     * Sets the message text.
     *
     * @param message the message to set
     */
    private void setMessageText(String message) {
        // May be called only after onCreateView has assigned messageView.
        messageView.setText(message);
    }


    /**
     * Sets the specified string resource into messageView's text.
     *
     * @param title the string resource ID to set
     */
    public final void setMessageRes(final int title) {
        setMessageText(getString(title));
    }

    /**
     * Defines an interface that can be implemented by a parent Activity or Fragment to be notified
     * when the Dialog is cancelled.  Instances of this class must implement this interface in
     * order to receive event calls.
     */
    public static interface FragmentDialogListener {
        /**
         * Called by ProgressDialogFragment when the Dialog is cancelled.
         *
         * @param tag the tag of the Dialog that was cancelled.
         */
        public void onCancelled(final String tag);
    }

    TextView titleView;
    /**
     * Displays messages indicating what this dialog is waiting for.
     */
    TextView messageView;

    protected FragmentDialogListener listener;
}
