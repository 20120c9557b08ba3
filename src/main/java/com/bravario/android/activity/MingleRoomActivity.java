/*
 * Shows the mingle-room list of users on top of BlockListActivity, which supplies titleView,
 * listView, adapter and the loading and selection machinery driven by the getters below. On the
 * first launch only, onCreate shows an intro dialog and records in SharedPreferences that it has
 * been seen; onDialogOkClicked closes it. Each new cursor goes through setCursor, whose
 * CursorAdapter binds name, place, age, avatar and a last-online label. That label comes from
 * parseTimestamp, which turns the text column into milliseconds or a negative code, and
 * formatLastOnline, which turns those into a word or a relative time. A long press on a row opens
 * that user's profile instead of a menu.
 */
package com.bravario.android.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.CursorAdapter;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravario.android.R;
import com.bravario.android.data.provider.SamContract;
import com.bravario.android.fragments.FaceFragment;
import com.bravario.android.fragments.dialog.DialogUtility;
import com.bravario.android.util.AvatarLoader;

import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * List of the mingle room. It shows an intro pop-up on the first launch only and binds rows with
 * its own CursorAdapter, which reads columns beyond getFromColumns().
 */
public class MingleRoomActivity extends BlockListActivity {

    /**
     * Preferences file holding the single flag that says whether the intro pop-up has already been
     * shown.
     */
    private SharedPreferences prefs;

    /**
     * Starts false and is only set true in onCreate, after the stored flag is read.
     */
    private boolean popUpOpened = false;
    /**
     * Stays null on every launch after the first, which is why onDialogOkClicked checks it before
     * dismissing.
     */
    private Dialog popupDialog;


    /**
     * Handed to DialogUtility.showDialogSafely instead of the activity itself.
     */
    private WeakReference<Activity> activityRef;

    protected int pageSize = 25;

    @Override
    protected final String getUsernameColumn() {
        return "name";
    }

    @Override
    protected final int getItemLayout() {
        return R.layout.sam_mingleroom_listview_item;
    }

    @Override
    protected final int[] getToViews() {
        return new int[]{R.id.sam_plist_img_profile, R.id.sam_plist_username, R.id.sam_plist_second_line};
    }

    @Override
    protected final Uri getContentUri() {
        return SamContract.MingleRoomListColumns.contentUri;
    }

    @Override
    protected final int getEmptyTextRes() {
        return R.string.sam_new_users_list_empty;
    }

    @Override
    protected final int getLoadingTitleRes() {
        return R.string.sam_new_users_loading_title;
    }

    @Override
    protected final int getLoadingMessageRes() {
        return R.string.sam_new_users_loading_message;
    }

    @Override
    protected final int getContextMenuRes() {
        return R.menu.sam_viewed_me_list_item_menu;
    }

    @Override
    protected final int getAboutTextRes() {
        return R.string.sam_mingle_room_header_description_new;
    }

    @Override
    protected final String[] getFromColumns() {
        return new String[]{
                "photoMediumQualityUrl", "name", "age"
        };
    }

    /**
     * The base onCreate must run first because titleView is set up there and is used on the next
     * line.
     */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        titleView.setText(getResources().getString(R.string.sam_mingle_room_list_title));
        activityRef = new WeakReference<Activity>(this);


        prefs = getSharedPreferences("mingle_room_pop_up_opend",
                Context.MODE_PRIVATE);

        // The preferences file and the key share the same name; a missing key reads as false, so a
        // fresh install shows the pop-up.
        popUpOpened = prefs.getBoolean("mingle_room_pop_up_opend", false);
        // The dialog reuses the shared about layout, with a logo and this screen's header text in
        // place of the defaults.
        if (!popUpOpened) {
            popupDialog = new Dialog(MingleRoomActivity.this,
                    R.style.Theme_Dialog);
            popupDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // The layout is set on the window so the dialog fills the screen width and is only as
            // tall as its content.
            popupDialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            popupDialog.setContentView(R.layout.dialog_about_common);
            TextView text = (TextView) popupDialog
                    .findViewById(R.id.sam_common_dialog_content);
            ImageView imgLogo = (ImageView) popupDialog.findViewById(R.id.sam_common_dialog_logo);
            imgLogo.setBackgroundResource(R.drawable.glass);
            text.setText(R.string.sam_mingle_room_header_description_new);
            DialogUtility.showDialogSafely(activityRef, popupDialog);
            // The flag is saved right after the dialog is handed over, so later launches skip it
            // whether or not the user pressed OK; apply() writes in the background.
            popUpOpened = true;
            prefs.edit().putBoolean("mingle_room_pop_up_opend", popUpOpened).apply();
        }

    }


    @Override
    public void onDialogOkClicked(View v) {
        // The base handling runs first; this activity's own pop-up is then closed if it exists and
        // is still showing.
        super.onDialogOkClicked(v);
        if (popupDialog != null) {
            if (popupDialog.isShowing()) {
                popupDialog.dismiss();
            }
        }
    }


    /**
     * super is not called and nothing is added to the menu, so a long press never shows the
     * getContextMenuRes() menu and jumps straight to the profile.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        // Stored before getSelectedUsername() is called below.
        selectedPosition = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
        // open the selected user's profile instead of showing a menu
        startActivity(ActToFragActivity.createIntent(this, FaceFragment.searchArgs(this.getSelectedUsername())));

    }

    /**
     * Only delegates, because this activity adds no menu items of its own.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        return super.onContextItemSelected(item);
    }



    /**
     * Replaces the adapter and rebinds listView each time the base class delivers a new cursor.
     */
    @Override
    protected final void setCursor(Cursor c) {
        // Flag 2 is CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER, so rows refresh when the
        // provider notifies a change.
        adapter = new CursorAdapter(getApplicationContext(), c, 2) {

            @Override
            public final View newView(Context context, Cursor cursor, ViewGroup parent) {
                // Inflates the same layout as getItemLayout(), but rows are filled through the
                // field_* ids below and not through getToViews().
                return LayoutInflater.from(context).inflate(R.layout.sam_mingleroom_listview_item, parent, false);
            }

            @Override
            public final void bindView(View view, Context context, Cursor cursor) {

                TextView displayNameView = (TextView) view.findViewById(R.id.field_username);
                TextView locationView = (TextView) view.findViewById(R.id.field_location);
                TextView ageView = (TextView) view.findViewById(R.id.field_age);
                TextView lastOnline = (TextView) view.findViewById(R.id.field_last_online);
                ImageView imageView = (ImageView) view.findViewById(R.id.field_profile_image);
                // Get the data at the given row/column from the cursor
                String displayName = cursor.getString(cursor.getColumnIndexOrThrow("name"));
                // city, region, country and lastOnline are read from the cursor here even though
                // getFromColumns() lists only three columns.
                String city = cursor.getString(cursor.getColumnIndexOrThrow("city"));
                // Column lookups use getColumnIndexOrThrow, so a cursor without any of these
                // columns fails while the row is being bound.
                String state = cursor.getString(cursor.getColumnIndexOrThrow("region"));
                String country = cursor.getString(cursor.getColumnIndexOrThrow("country"));
                String age = cursor.getString(cursor.getColumnIndexOrThrow("age"));

                String mLocation = "";
                // A null lastOnline becomes -1, which formatLastOnline shows as "Recently Online".
                long lastOnlineInMillis = parseTimestamp(cursor.getString(cursor.getColumnIndexOrThrow("lastOnline")));

                String lastOnlineStr = formatLastOnline(lastOnlineInMillis);
                // Builds the place as "city, region". City "A" with region "B" gives "A, B", an
                // empty city gives just "B", and an empty region gives "A, ".
                mLocation += state.equals("") ? "" : state;
                mLocation += "";
                mLocation = (city.equals("") ? "" : (city + ", ")) + mLocation;

                // Update the view with the data
                displayNameView.setText(displayName);
                locationView.setText(mLocation); // TODO: change to string append
                ageView.setText(age);

                lastOnline.setText(lastOnlineStr); //TODO: change to string append

                // A URL that cannot be parsed clears the image, so a recycled row does not keep
                // the previous user's avatar.
                String avatarUrl = cursor.getString(cursor.getColumnIndexOrThrow("photoMediumQualityUrl"));
                try {
                    AvatarLoader.displayAvatar(new URL(avatarUrl), imageView);
                } catch (MalformedURLException e) {
                    imageView.setImageDrawable(null);
                    e.printStackTrace();
                }
            }

        };


        listView.setAdapter(adapter);
    }

    /**
     * Returns epoch milliseconds, -1 when the text is null or matches neither pattern, and -2 when
     * parsing yields no Date.
     */
    private static long parseTimestamp(String timestamp) {
        // convert to something we can use, standard Date object
        // SimpleDateFormat runs through multiple formats to catch lastOnline times not
        // explicitly in the format "yyyy-MM-ddTHH:mm:ss"
        long parsedTimestamp;
        if (timestamp == null) {
            parsedTimestamp = -1;
            return parsedTimestamp;
        }
        // Tries the "T"-separated form first and then the space-separated form. Both use the
        // device's default time zone, and text after the seconds is ignored because parse(String)
        // reads only from the start.
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
        Date parsedDate;
        try {
            parsedDate = df.parse(timestamp);
        } catch (ParseException p) {
            DateFormat df2 = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss", Locale.getDefault());
            try {
                parsedDate = df2.parse(timestamp);
            } catch (ParseException p2) {
                parsedTimestamp = -1;
                return parsedTimestamp;
            }
        }
        if (parsedDate != null) {
            parsedTimestamp = parsedDate.getTime();
        } else {
            parsedTimestamp = -2;
        }
        return parsedTimestamp;
    }


    /**
     * The checks are ordered. A time under 3 hours ago gives "Online", an earlier time today gives
     * "Online Today", and any negative code gives "Recently Online", because -1 or -2 is far more
     * than 3 hours back and not today.
     */
    private static String formatLastOnline(long lastOnlineInMillis) {
        // lastOnlineInMillis value  -1 means could not parse Date out of the lastOnline column,
        // lastOnlineInMillis value  -2 means could parse Date out of the lastOnline column, but this date returned as Null
        // Parse lastOnline into number of hours from present
        final long LAST_ONLINE_HOUR_THRESHOLD = 3; //<- 3 hours
        final long LAST_ONLINE_THRESHOLD_MILLIS = (LAST_ONLINE_HOUR_THRESHOLD * DateUtils.HOUR_IN_MILLIS); //<- 3 hours
        // For example, a time 2 hours ago differs from now by less than the 10,800,000 ms
        // threshold and returns "Online". A future time gives a negative difference and also
        // passes this check.
        if (LAST_ONLINE_THRESHOLD_MILLIS > (new Date()).getTime() - lastOnlineInMillis) {
            return "Online"; // <- irrespective of date
        } else if (DateUtils.isToday(lastOnlineInMillis)) {
            return "Online Today";
        } else if (lastOnlineInMillis < 0) {
            return "Recently Online";
        } else {
            // Older times become an abbreviated relative phrase from DateUtils, never finer than
            // minutes.
            return DateUtils.getRelativeTimeSpanString(lastOnlineInMillis, (new Date()).getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE).toString();
        }
    }

}
