package com.bravario.android.activity;

import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.SearchView;
import android.widget.Toast;

import com.bravario.android.R;
import com.bravario.android.component.BaseActivity;
import com.bravario.android.data.provider.FetchState;
import com.bravario.android.data.provider.QueryService;
import com.bravario.android.data.provider.SamContract;
import com.bravario.android.fragments.ThreadListFragment;
import com.bravario.android.util.AppLog;

/**
 * Shows the message threads with a search field and a refresh item. The item's spinner follows the
 * provider's fetch state for refreshAllUri.
 */
public class MessagesActivity extends BaseActivity {
	private static String loggingTag = "SAM" + MessagesActivity.class.getSimpleName();

	protected MenuItem refreshMenuItem;
	protected ContentObserver refreshObserver;
	protected SearchView searchView;
	
	private boolean refreshing = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.finishIfNotLoggedIn = true;

		setContentView(R.layout.sam_messages_activity_layout);

		searchView = (SearchView) findViewById(R.id.msgSearchView);
		searchView.setIconifiedByDefault(false);
		getSupportActionBar().setTitle(R.string.sam_messages_title);
		
		// The fragment comes from the inflated layout, so it can only be looked up after
		// setContentView.
		ThreadListFragment threadlist = (ThreadListFragment) getSupportFragmentManager().findFragmentById(R.id.sam_messages_thread_list);
		threadlist.setSearchView(searchView);
		// The search field is expanded by default, so the keyboard is kept hidden when the screen
		// opens.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
				| WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.sam_messages_action_bar, menu);

		// Get reference to refresh menu item for animating in and out
		refreshMenuItem = menu.findItem(R.id.sam_messages_menu_refresh);

		// a sync state of 1 means the refresh is still in progress
		if(FetchState.queryFromResolver(getContentResolver(), SamContract.CommandUris.refreshAllUri).state == 1) {
			// Passing false for startRefresh only restores the spinner from the stored state; it
			// does not start another refresh.
			setRefreshing(true, false);
		} else {
			setRefreshing(false, false);
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);

		switch (item.getItemId()) {
			case R.id.sam_messages_menu_refresh:
				if(QueryService.isOnline(this)) {	
					AppLog.logInfo(loggingTag, "Refresh requested.");
					setRefreshing(true, true);
				} else {
					Toast.makeText(this, R.string.sam_action_requires_data, Toast.LENGTH_SHORT).show();
				}
				// Returns true even when offline, since showing the toast is the handled response.
				return true;	
		}

		return false;
	}

	@Override
	public void onPause() {
		super.onPause();

		// No observer listens while paused. onResume re-reads the state to cover any change missed
		// in the meantime.
		if (refreshObserver != null) {
			getContentResolver().unregisterContentObserver(refreshObserver);
		}
	}

	@Override
	public void onResume() {
		// refreshMenuItem is null until onCreateOptionsMenu runs, and that method checks the state
		// itself.
		super.onResume();

		// Check if we need to start or stop the indeterminate spinner.
		if(refreshMenuItem != null) {
			if(FetchState.queryFromResolver(getContentResolver(), SamContract.CommandUris.refreshAllUri).state == 1) {
				registerRefreshObserver();
				setRefreshing(true, false);
			} else {
				setRefreshing(false, false);
			}
		}
	}

	/**
	 * Sets up the UI and initiate background refresh as necessary.
	 */
	private void setRefreshing(boolean refresh, boolean startRefresh) {

		if(refresh) {
			// Indicate that we're refreshing.
			refreshing = true;

			//Set the indeterminate progress widget in the action bar.
			View indeterminateProgress = LayoutInflater.from(this).inflate(
					R.layout.sam__actionbar_inderterminate_progress, null);
			if(refreshMenuItem != null) {
				refreshMenuItem.setActionView(indeterminateProgress);
			}

			// The observer is registered before the refresh query, so a change notification caused
			// by the query is not missed.
			if(startRefresh) {
				// If we want to trigger a refresh, setup a content resolver to listen for the refresh complete command.
				registerRefreshObserver();

				// Request a messages refresh.
				getContentResolver().query(SamContract.CommandUris.refreshAllUri, null, null, null, null );

			}
		} else {
			// Indicate that we're not refreshing so the above observer exits the refresh animation when triggered.
			refreshing = false;

			// Remove the refresh widget to signify to the user that the 'messages' are not-updating.
			if(refreshMenuItem != null) {
				refreshMenuItem.setActionView(null);
			}
		}	
	}

	/**
	 * Setup a content observer to listen to the message refresh.
	 */
	private void registerRefreshObserver() {
		// Each call replaces refreshObserver. The observer unregisters itself on its first change,
		// so it fires only once.
		refreshObserver = new ContentObserver(new Handler()) {

			@Override
			public void onChange(boolean selfChange) {

				getContentResolver().unregisterContentObserver(this);

				// Get the latest state of the messages refresh.
				refreshSyncState();
			}
		};

		getContentResolver().registerContentObserver(SamContract.CommandUris.refreshAllUri, true, refreshObserver);
	}

	/**
	 * Determine the state of the refresh of messages.
	 */
	protected final void refreshSyncState() {
		// Refresh indicator may still be present so check if refresh in 
		// process and hide it if there isn't.
		if(FetchState.queryFromResolver(getContentResolver(), SamContract.CommandUris.refreshAllUri).state != 1) {
			// If the state is still 1, the spinner stays until onResume or a new menu checks
			// again, since the observer has already unregistered.
			setRefreshing(false, false);
		}
	}

}
