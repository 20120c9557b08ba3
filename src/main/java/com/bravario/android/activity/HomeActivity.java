/*
 * Shows the logged-in user's home screen as a toolbar plus a left drawer holding a list of
 * thirteen menu rows, and opens that drawer on first creation. Each row sits at the list index
 * named by its ROW_ constant, and onItemClick switches on the same index, so the constants, the
 * order of the adds and the switch cases must stay in step. Most rows start another activity.
 * Feedback is handed to the application. Log out first asks for confirmation in a dialog whose
 * positive button gets a HomeDialogClickListener holding this activity, and logOut then clears
 * local state and restarts the login screen in a fresh task.
 */
package com.bravario.android.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.facebook.login.LoginManager;
import com.bravario.android.R;
import com.bravario.android.SAMApplication;
import com.bravario.android.component.BaseActivity;
import com.bravario.android.data.model.Session;
import com.bravario.android.data.model.SlidingMenuItem;
import com.bravario.android.data.provider.SamContract;
import com.bravario.android.data.provider.SlidingMenuAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * The home screen of a logged in user: a sliding menu whose rows open the app's top-level screens.
 */
public class HomeActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    /**
     * Menu rows, in the order they are added to the sliding menu.
     */
    private static final int ROW_PEOPLE_NEARBY = 0;
    private static final int ROW_MESSAGES = 1;
    private static final int ROW_LIKES = 2;
    private static final int ROW_BY_CHANCE = 3;
    private static final int ROW_HOT_LIST = 4;
    private static final int ROW_VIEWED_ME = 5;
    private static final int ROW_MINGLE_ROOM = 6;
    private static final int ROW_BLOCK_LIST = 7;
    private static final int ROW_PROFILE = 8;
    private static final int ROW_SETTINGS = 9;
    private static final int ROW_FAQ = 10;
    private static final int ROW_FEEDBACK = 11;
    private static final int ROW_LOG_OUT = 12;

    /**
     * Kept as a field so onItemClick can close the drawer after each tap.
     */
    protected DrawerLayout drawerLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sam_home_activity_layout);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The title text is shown in the toolbar's own sam_home_title view, so the action bar's
        // built-in title is turned off to avoid showing the name twice.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        TextView titleView = (TextView) toolbar.findViewById(R.id.sam_home_title);
        titleView.setText(R.string.app_name);

        drawerLayout = (DrawerLayout) findViewById(R.id.sam_home_drawer);
        ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
                R.string.home_menu_open, R.string.home_menu_close);
        drawerLayout.addDrawerListener(drawerToggle);
        // Called after the toggle is registered as a listener, so the toolbar's drawer icon starts
        // out matching the drawer's current state.
        drawerToggle.syncState();

        // ArrayList.add(index, item) needs index <= size, so rows must be added in ascending ROW_
        // order. For example, adding ROW_MESSAGES (1) to the empty list would throw
        // IndexOutOfBoundsException.
        List<SlidingMenuItem> items = new ArrayList<>();
        items.add(ROW_PEOPLE_NEARBY, new SlidingMenuItem(android.R.drawable.ic_menu_mylocation, getString(R.string.sam_sam_title)));
        items.add(ROW_MESSAGES, new SlidingMenuItem(android.R.drawable.sym_action_email, getString(R.string.sam_messages_title)));
        items.add(ROW_LIKES, new SlidingMenuItem(android.R.drawable.btn_star_big_on, getString(R.string.like_likes)));
        items.add(ROW_BY_CHANCE, new SlidingMenuItem(android.R.drawable.ic_menu_compass, getString(R.string.sam_home_by_chance)));
        items.add(ROW_HOT_LIST, new SlidingMenuItem(android.R.drawable.star_big_on, getString(R.string.sam_hot_list_title)));
        items.add(ROW_VIEWED_ME, new SlidingMenuItem(android.R.drawable.ic_menu_view, getString(R.string.sam_viewed_me_list_title)));
        items.add(ROW_MINGLE_ROOM, new SlidingMenuItem(android.R.drawable.ic_menu_myplaces, getString(R.string.sam_mingle_room_list_title)));
        items.add(ROW_BLOCK_LIST, new SlidingMenuItem(android.R.drawable.ic_lock_lock, getString(R.string.sam_block_list_title)));
        items.add(ROW_PROFILE, new SlidingMenuItem(android.R.drawable.ic_menu_info_details, getString(R.string.home_menu_profile)));
        items.add(ROW_SETTINGS, new SlidingMenuItem(android.R.drawable.ic_menu_preferences, getString(R.string.home_menu_settings)));
        items.add(ROW_FAQ, new SlidingMenuItem(android.R.drawable.ic_menu_help, getString(R.string.faq)));
        items.add(ROW_FEEDBACK, new SlidingMenuItem(android.R.drawable.ic_dialog_email, getString(R.string.home_menu_feedback)));
        items.add(ROW_LOG_OUT, new SlidingMenuItem(android.R.drawable.ic_lock_power_off, getString(R.string.home_menu_logout)));

        SlidingMenuAdapter adapter = new SlidingMenuAdapter(this, items);
        // The adapter reports taps through this field, which is how onItemClick receives the row
        // position.
        adapter.itemClickListener = this;
        RecyclerView menuList = (RecyclerView) findViewById(R.id.sam_home_sliding_menu);
        menuList.setLayoutManager(new LinearLayoutManager(this));
        menuList.setAdapter(adapter);

        // The home screen is the menu, so it opens with the menu showing.
        if (savedInstanceState == null) {
            // Opened only on first creation, so a recreated activity is not forced open again.
            drawerLayout.openDrawer(GravityCompat.START);
        }
    }

    /**
     * Opens the screen of the tapped menu row. The AdapterView argument is always null (see
     * SlidingMenuAdapter).
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Stays null for the feedback and log out rows and for any unknown position, which have no
        // screen to start; the check before startActivity relies on that.
        Intent intent = null;
        switch (position) {
            case ROW_PEOPLE_NEARBY:
                intent = new Intent(this, SamActivity.class);
                intent.putExtra("mode", 0);
                break;
            case ROW_MESSAGES:
                intent = new Intent(this, MessagesActivity.class);
                break;
            case ROW_LIKES:
                intent = new Intent(this, LikesActivity.class);
                break;
            case ROW_BY_CHANCE:
                intent = new Intent(this, ByChanceGalleryActivity.class);
                break;
            case ROW_HOT_LIST:
                intent = new Intent(this, HotListActivity.class);
                break;
            case ROW_VIEWED_ME:
                intent = new Intent(this, ViewedMeListActivity.class);
                break;
            case ROW_MINGLE_ROOM:
                intent = new Intent(this, MingleRoomActivity.class);
                break;
            case ROW_BLOCK_LIST:
                intent = new Intent(this, BlockListActivity.class);
                break;
            case ROW_PROFILE:
                intent = new Intent(this, ProfileActivity.class);
                // Passes the logged-in user's name from Session as the profileName extra.
                intent.putExtra("profileName", Session.getInstance().getUsername());
                break;
            case ROW_SETTINGS:
                intent = new Intent(this, SettingsActivity.class);
                break;
            case ROW_FAQ:
                intent = new Intent(this, FAQActivity.class);
                break;
            case ROW_FEEDBACK:
                ((SAMApplication) getApplication()).sendFeedback(this);
                break;
            case ROW_LOG_OUT:
                // Logging out happens only if the user confirms. Cancel passes a null listener,
                // which just dismisses the dialog.
                new AlertDialog.Builder(this)
                        .setTitle(R.string.home_menu_logout)
                        .setMessage(R.string.home_logout_message)
                        .setPositiveButton(R.string.home_menu_logout, new HomeDialogClickListener(this))
                        .setNegativeButton(android.R.string.cancel, null)
                        .show();
                break;
            default:
        }
        if (intent != null) {
            startActivity(intent);
        }
        // Runs for every tap, including feedback, log out and unknown positions, so the menu is
        // closed whenever the user comes back here.
        drawerLayout.closeDrawer(GravityCompat.START);
    }

    /**
     * Ends the session: deletes the login row (the provider then wipes the user's tables and tells
     * the server), clears the saved search, logs out locally and from Facebook, and returns to the
     * login screen.
     */
    final void logOut() {
        // Taken before Session.logout runs below, because the delete URI needs the name.
        String username = Session.getInstance().getUsername();
        // The username query parameter selects which login row is deleted. The selection and its
        // arguments are null, so the URI alone identifies the row.
        getContentResolver().delete(SamContract.LoginColumns.contentUri.buildUpon().appendQueryParameter("username", username).build(), null, null);
        SharedPreferences sharedPreferences = getSharedPreferences("shrdPrfs_search_destiny", Context.MODE_PRIVATE);
        // apply() clears the in-memory preferences at once and writes to disk in the background,
        // so logOut does not wait on storage.
        sharedPreferences.edit().clear().apply();
        Session.logout();
        LoginManager.getInstance().logOut();
        // Cancels the status alarm set up through BaseActivity, so it stops firing after logout.
        BaseActivity.cancelStatusAlarm();

        Intent intent = new Intent(this, LoginActivity.class);
        // CLEAR_TASK with NEW_TASK removes every activity of the task, so Back from the login
        // screen cannot return to screens of the old session.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }
}
