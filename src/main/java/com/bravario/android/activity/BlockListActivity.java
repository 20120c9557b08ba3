/*
 * Shows a list read from a content provider and opens a context menu for each row. Subclasses
 * change only the URI, columns, layout, text resources and menus, through the protected getters.
 * loadList first asks for fresh or cached data. When the provider returns no cursor, it registers
 * a ContentObserver and shows a loader; the observer's first change calls reloadList, which drops
 * the observer and loads again without waiting. The load state is saved as 0, 1 or 2, so onCreate,
 * and onResume after a pause, repeat the matching load.
 */
package com.bravario.android.activity;

import android.app.Dialog;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bravario.android.R;
import com.bravario.android.component.BaseActivity;
import com.bravario.android.data.model.Session;
import com.bravario.android.data.provider.ProviderQuery;
import com.bravario.android.data.provider.SamContract;
import com.bravario.android.fragments.FaceFragment;
import com.bravario.android.util.AppLog;

public class BlockListActivity extends BaseActivity implements AdapterView.OnItemClickListener {
	/******************************************************************************************************************
	 * Constants/static members
	 ******************************************************************************************************************/
	private static final String logTag = "SAM" + BlockListActivity.class.getSimpleName();

	/******************************************************************************************************************
	 * Instance members
	 ******************************************************************************************************************/
	protected ContentObserver contentObserver;
	/**
	 * Session user name captured in onCreate; ByChanceActivity passes it to its adapter.
	 */
	protected String username;
	protected android.support.v4.widget.CursorAdapter adapter;
	/**
	 * Row whose context menu is open; -1 until onCreateContextMenu runs.
	 */
	protected int selectedPosition = -1;
	/**
	 * Set in onPause and not reset here, so each resume after the first pause reloads the list.
	 */
	protected boolean paused = false;
	protected ListView listView;
	protected TextView titleView;
	TextView emptyView;
	View loaderView;
	private Dialog aboutDialog;
	private RelativeLayout loaderLayout;
	private TextView loaderTitleView;
	private TextView loaderTextView;

	/********************************************************************************************************************
	 * Lifecycle handlers
	 ********************************************************************************************************************/
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Inherited flag from BaseActivity, set before any loading starts.
		finishIfNotLoggedIn = true;
		username = Session.getInstance().getUsername();
		setContentView(R.layout.sam_blocklist_list);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		assert getSupportActionBar() != null;
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		listView = (ListView) findViewById(R.id.list);
		titleView = (TextView) findViewById(R.id.sam_home_title);
		titleView.setText(getResources().getString(R.string.sam_block_list_title));
		emptyView = new TextView(this);
		listView.setEmptyView(emptyView);
		listView.setOnItemClickListener(this);
		emptyView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		LinearLayout.LayoutParams ll_params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		// The horizontal margins come from the _20sdp dimension, while the top margin of 10 is in
		// raw pixels.
		ll_params.setMargins((int) getResources().getDimension(R.dimen._20sdp), 10, (int) getResources().getDimension(R.dimen._20sdp), 0);
		emptyView.setLayoutParams(ll_params);
		ViewGroup.LayoutParams p = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		loaderView = getLayoutInflater().inflate(R.layout.loader, null);
		addContentView(emptyView, ll_params);
		// The loader layout is added over the list; findViewById below can only find stateLoader
		// after this call.
		addContentView(loaderView, p);
		loaderLayout = (RelativeLayout) findViewById(R.id.stateLoader);
		loaderTitleView = (TextView) loaderLayout.findViewById(R.id.txtLoaderTitle);
		loaderTextView = (TextView) loaderLayout.findViewById(R.id.txtLoaderText);
		registerForContextMenu(listView);
		// Saved state codes: 0 or missing means a first start with fresh data, 1 means it was
		// still waiting on an observer, and 2 means a list had been shown and cached data is
		// enough.
		int state = 0;
		if (savedInstanceState != null) {
			state = savedInstanceState.getInt("state", 0);
		}
		switch (state) {
			case 1: {
				loadList(false, true);
				break;
			}
			case 2: {
				loadList(false, false);
				break;
			}
			case 0:
			default: {
				loadList(true, true);
				break;
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// A value of zero or less, such as the base class's -1, means there is no about text, and
		// no menu is added.
		if (getAboutTextRes() > 0) {
			getMenuInflater().inflate(R.menu.simple_about_menu, menu);
			return true;
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() != R.id.about_button) {
			return super.onOptionsItemSelected(item);
		}
		if (getAboutTextRes() > 0) {
			aboutDialog = new Dialog(this, R.style.Theme_Dialog);
			aboutDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			aboutDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			aboutDialog.setContentView(R.layout.dialog_about_common);
			TextView contentView = (TextView) aboutDialog.findViewById(R.id.sam_common_dialog_content);
			ImageView logoView = (ImageView) aboutDialog.findViewById(R.id.sam_common_dialog_logo);
			logoView.setBackgroundResource(R.drawable.glass);
			contentView.setText(getAboutTextRes());
			aboutDialog.show();
		}
		return true;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		getMenuInflater().inflate(getContextMenuRes(), menu);
		// The menu is registered only on the list, so menuInfo is an AdapterContextMenuInfo. Its
		// position is stored for onContextItemSelected.
		selectedPosition = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
		String selected = getSelectedUsername();
		menu.setHeaderTitle(selected);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		String selected = getSelectedUsername();
		switch (item.getItemId()) {
			case R.id.sam_block_list_menu_profile: {
				Bundle args = FaceFragment.mingleRoomArgs(selected);
				// Opens the profile through ActToFragActivity, which shows FaceFragment for these
				// arguments.
				startActivity(ActToFragActivity.createIntent(this, args));
				return true;
			}
			case R.id.sam_block_list_menu_remove: {
				Toast.makeText(this, R.string.sam_hb_lists_removing, Toast.LENGTH_SHORT).show();
				// The delete goes through ProviderQuery with the subclass's URI and user name
				// column.
				ProviderQuery.deleteTarget(this, getContentUri(), getUsernameColumn(),
						selected);
				return true;
			}
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The adapter is checked first, so once data has been shown the state is 2 even if an
		// observer also exists. With neither, no key is written and onCreate falls back to 0.
		if (adapter != null) {
			outState.putInt("state", 2);
		} else if (contentObserver != null) {
			outState.putInt("state", 1);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (contentObserver != null) {
			// The observer is unregistered, but the field keeps it; onResume uses it to tell that
			// the list was still waiting.
			getContentResolver().unregisterContentObserver(contentObserver);
		}
		if (adapter != null) {
			// changeCursor(null) closes the adapter's current cursor but keeps the adapter, so
			// onResume can hand it a new cursor.
			adapter.changeCursor(null);
		}
		paused = true;
	}

	@Override
	public void onResume() {
		super.onResume();
		// After a pause, a remaining observer reference means data never arrived. The list is then
		// loaded with observe set and may register a new observer; otherwise cached data is
		// loaded.
		if (paused && contentObserver != null) {
			loadList(false, true);
		} else if (paused) {
			loadList(false, false);
		}
	}

	/********************************************************************************************************************
	 * List functionality
	 ********************************************************************************************************************/
	/**
	 * Reloads list after the observed content changed
	 */
	protected final void reloadList() {
		// Unregister and drop the observer reference
		if (contentObserver != null) {
			// Called from the observer's onChange; unregistering first keeps further changes from
			// triggering more reloads.
			getContentResolver().unregisterContentObserver(contentObserver);
		}
		contentObserver = null;
		showLoader(false);
		// reload and observe are both false, so a null cursor now shows the empty text and a
		// cached-data toast instead of waiting again.
		loadList(false, false);
	}

	/**
	 * Load list data from the content provider
	 *
	 * @param reload Set to true to request fresh data
	 * @param observe Set to true to wait for data when none is available yet
	 */
	private void loadList(boolean reload, boolean observe) {
		// Mode 1 asks for fresh data and mode 2 for what is already stored;
		// ProviderQuery.buildModeUri puts the value into the query URI.
		int mode = (reload) ? 1 : 2;
		Uri contentUri = ProviderQuery.buildModeUri(getContentUri(), mode);
		Cursor cursor = getContentResolver().query(contentUri, null, null, null, null);
		if (cursor == null) {
			// Cases: onCreate's first load (true, true), and any load with observe set, wait on
			// the observer when the cursor is null. A (false, false) load from reloadList or from
			// resuming a shown list does not wait.
			if (reload || observe) {
				registerObserver();
				showLoader(true);
			} else {
				emptyView.setText(getEmptyTextRes());
				Toast.makeText(this, R.string.sam_hb_lists_cached, Toast.LENGTH_LONG).show();
				AppLog.logWarning(logTag, "Using old list data!", null);
			}
		} else {
			// Ties the cursor to the mode URI, so change notifications on that URI reach it.
			cursor.setNotificationUri(getContentResolver(), contentUri);
			// Check if we got data
			if (cursor.moveToFirst()) {
				// The first cursor builds the adapter through setCursor, which subclasses
				// override. Later cursors replace the old one, and changeCursor closes the
				// previous cursor.
				if (adapter == null) {
					setCursor(cursor);
				} else {
					adapter.changeCursor(cursor);
				}
			} else {
				// An empty cursor is closed here because no adapter takes it over.
				cursor.close();
				emptyView.setText(getEmptyTextRes());
			}
			showLoader(false);
		}
	}

	protected String getUsernameColumn() {
		return "username";
	}

	protected int getEmptyTextRes() {
		return R.string.sam_block_list_empty;
	}

	protected int getLoadingTitleRes() {
		return R.string.sam_block_list_loading_title;
	}

	protected int getLoadingMessageRes() {
		return R.string.sam_block_list_loading_message;
	}

	protected int getContextMenuRes() {
		return R.menu.sam_block_list_item_menu;
	}

	/**
	 * -1 disables the about menu and dialog; subclasses return a string resource to enable them.
	 */
	protected int getAboutTextRes() {
		return -1;
	}

	/********************************************************************************************************************
	 * Child methods
	 ********************************************************************************************************************/
	protected Uri getContentUri() {
		return SamContract.ListBlockedColumns.contentUri;
	}

	protected int getItemLayout() {
		return android.R.layout.simple_list_item_1;
	}

	protected String[] getFromColumns() {
		return new String[]{"username"};
	}

	protected int[] getToViews() {
		return new int[]{android.R.id.text1};
	}

	protected void setCursor(Cursor cursor) {
		adapter = new SimpleCursorAdapter(this, getItemLayout(), cursor, getFromColumns(), getToViews());
		listView.setAdapter(adapter);
	}

	protected final String getSelectedUsername() {
		// Uses the position stored by onCreateContextMenu. The item returned is the adapter's
		// Cursor, moved to that row.
		Cursor selectedCursor = (Cursor) listView.getItemAtPosition(selectedPosition);
		return selectedCursor.getString(selectedCursor.getColumnIndex(getUsernameColumn()));
	}

	private void registerObserver() {
		// new Handler() binds to the looper of the thread that calls loadList, so onChange and
		// reloadList run on that thread.
		contentObserver = new ContentObserver(new Handler()) {
			@Override
			public final void onChange(boolean selfChange) {
				reloadList();
			}
		};
		// Watches the base URI and its descendants, not the mode URI used for the query.
		getContentResolver().registerContentObserver(getContentUri(), true, contentObserver);
	}

	private void showLoader(boolean show) {
		if (show) {
			loaderTitleView.setText(getLoadingTitleRes());
			loaderTextView.setText(getLoadingMessageRes());
			// Showing the loader twice only logs a warning; the texts are still updated.
			if (loaderLayout.getVisibility() == View.GONE) {
				loaderLayout.setVisibility(View.VISIBLE);
			} else {
				AppLog.logWarning(logTag, "Trying to show progress dialog when already visible!", null);
			}
		} else {
			loaderLayout.setVisibility(View.GONE);
		}
	}

	/********************************************************************************************************************
	 * Listeners
	 ********************************************************************************************************************/
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// A plain tap opens the same context menu as a long press.
		BlockListActivity.this.openContextMenu(view);
	}

	public void finishCurrentActivity(View view) {
		finish();
	}

	public void onDialogOkClicked(View view) {
		if (aboutDialog != null && aboutDialog.isShowing()) {
			aboutDialog.dismiss();
		}
	}
}
