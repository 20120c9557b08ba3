/*
 * Decides how often to show a rating nag and builds the dialog for it. The static
 * checkAndIncrementNagCount acts as a gate kept in private SharedPreferences. It counts calls and
 * returns true once the count passes a trigger, which grows by half each time it fires. The dialog
 * is built from the optional "title", "msg", "positiveText" and "negativeText" arguments, cannot
 * be cancelled, restyles its buttons and message when shown, and sends an analytics event each
 * time it appears. onAttach caches the host Activity as the listener when it implements
 * AlertDialogListener.
 */
package com.bravario.android.fragments.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.text.Layout;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.bravario.android.SAMApplication;
import com.bravario.android.data.model.Session;
import com.bravario.android.util.AppLog;

/**
 * Higher level alert dialog with title having large text,
 * tailored to handle ACCEPT / DENY options.
 */
public class NagDialogFragment extends DialogFragment {

    /**
     * The string tag used to identify this class in LogCat.
     */
    private static final String logTag = "SAM" + NagDialogFragment.class.getSimpleName();


    private AlertDialogListener listener;

    /**
     * This preferences file holds the two keys below, so both values persist across launches.
     */
    private static final String nagPref = "NagWindowDialog";
    private static final String nagPref_CurCount = "NagWindowDialog.nagCurCount";
    private static final String nagPref_NextTrigger = "NagWindowDialog.nagNextTrigger";
    private static final int DEF_COUNT = 2;  // Initial trigger; the nag is shown once the count exceeds it.
    private static final int MAX_NAG_LIMIT = 60;  // The trigger stops growing once it reaches this value.
    private static final float  NAG_INCREASE_FACTOR = 1.5f; // Growth factor for the next trigger.


    /**
     * Every call is counted, including calls that show the nag. Starting from count 0 and trigger
     * 2, counts 0, 1 and 2 show nothing. Count 3 > 2 shows the nag and sets the trigger to
     * (int)(2*1.5) = 3. After that, count 4 sets it to 4, count 5 to 6, count 7 to 9, count 10 to
     * 13, count 14 to 19, count 20 to 28, count 29 to 42, and count 43 to 63.
     */
    public static boolean checkAndIncrementNagCount(Context context) {

        SharedPreferences nag = context.getSharedPreferences(nagPref, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = nag.edit();

        int count = nag.getInt(nagPref_CurCount, 0);

        int trigger = nag.getInt(nagPref_NextTrigger, DEF_COUNT);

        boolean displayDialog = (count > trigger);
        // Once the trigger reaches 60 (e.g. 63), it stays as it is, so every later call with a
        // higher count returns true.
        if (displayDialog && trigger < MAX_NAG_LIMIT){
            int preValue = trigger;
            trigger = (int)(trigger * NAG_INCREASE_FACTOR);
            // For a trigger of 2 or more, the truncated product already rises, so this only raises
            // a stored trigger of 0 or 1; e.g. 1 * 1.5 truncates to 1, which this step raises to
            // 2.
            if ((int)(preValue * NAG_INCREASE_FACTOR) == (int)(trigger * NAG_INCREASE_FACTOR))
                ++trigger;

            editor.putInt(nagPref_NextTrigger, trigger);
        }
        // The count is written whether or not the nag shows, and commit writes it synchronously
        // before the result is returned.
        editor.putInt(nagPref_CurCount, count+1);
        editor.commit();

        return displayDialog;
    }

    /**
     * @return created dialog
     */
    @Override
    public Dialog onCreateDialog(Bundle savedState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final NagDialogFragment fragment = this;
        final Bundle args = getArguments();

        if (args != null) {

            // A custom TextView replaces the builder title so it can be centred and sized at 20
            // sp; the padding values are pixels.
            if (!TextUtils.isEmpty(args.getString("title"))) {
                TextView title = new TextView(getActivity());
                title.setText(args.getString("title"));
                title.setGravity(Gravity.CENTER);
                title.setPadding(0, 10, 0, 10);
                title.setTextSize(20);
                builder.setCustomTitle(title);
            }

            if (!TextUtils.isEmpty(args.getString("msg"))) {
                builder.setMessage(args.getString("msg"));
            }

            // This is set on the fragment, so its dialog ignores the back key; outside touches are
            // also turned off below.
            setCancelable(false); // Dialog is never cancelable

            String positiveText = args.getString("positiveText");
            // Each button is added only when its label is non-empty. Clicking either one closes
            // the dialog through AlertDialog's default handling.
            if (!TextUtils.isEmpty(positiveText)) {
                builder.setPositiveButton(positiveText,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (listener != null) {
                                    fragment.getTag();
                                }
                            }
                        }
                );
            }

            String negativeText = args.getString("negativeText");
            if (!TextUtils.isEmpty(negativeText)) {
                builder.setNegativeButton(negativeText,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (listener != null) {
                                    fragment.getTag();
                                }
                            }
                        }
                );
            }
        }


        final AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        // The buttons and the message view are styled in onShow because AlertDialog only creates
        // them when the dialog is shown.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialogInterface) {
                Button negative = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                Button positive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                negative.setPadding(10, 10, 10, 10);
                positive.setPadding(10, 10, 10, 10);

                negative.setBackgroundColor(ContextCompat.getColor(NagDialogFragment.this.getActivity(), android.R.color.holo_red_light));
                positive.setBackgroundColor(ContextCompat.getColor(NagDialogFragment.this.getActivity(), android.R.color.holo_green_dark));

                final TextView textView = (TextView) dialog.findViewById(android.R.id.message);
                textView.setGravity(Gravity.CENTER);

                // setBreakStrategy exists only from API 23, so older versions keep the default
                // line breaking for the message.
                if (Build.VERSION.SDK_INT >= 23) {
                    textView.setBreakStrategy(Layout.BREAK_STRATEGY_SIMPLE);
                }
                ((SAMApplication) NagDialogFragment.this.getActivity().getApplication()).getTracker()
                        .send(new HitBuilders.EventBuilder().setCategory("Android:Ratings")
                        .setAction("Displayed Ratings Nag")
                        .setLabel((Session.getInstance().isPremium() ? "Premium" : "Free User"))
                        .build());
            }
        });
        return dialog;
    }

    /**
     * {@inheritDoc}
     *
     * @param activityContext the object that represented the activity
     */
    @Override
    public void onAttach(Context activityContext) {
        super.onAttach(activityContext);

        try {
            // The host is cached only when no listener is set yet or the cached one is itself an
            // Activity. Attaching to a new Activity therefore replaces a listener that came from
            // an earlier Activity.
            if (activityContext instanceof Activity && (listener == null || listener instanceof Activity)) {
                Activity activity = (Activity) activityContext;
                listener = (AlertDialogListener) activity;
            }
        } catch (ClassCastException e) {
            // A failed cast leaves the listener unchanged, so the button handlers see whatever
            // value was there before.
            AppLog.logWarning(logTag, "You have decided to not implement the '" + AlertDialogListener.class.getSimpleName() + "' " +
                    "interface.  You will not be getting the callback", null);
        }
    }

    /**
     * Marker interface for a parent Activity of this dialog.
     */
    public static interface AlertDialogListener {
    }
}
