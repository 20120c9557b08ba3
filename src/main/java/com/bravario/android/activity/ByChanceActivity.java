/*
 * Reuses the BlockListActivity list flow for by-chance matches, changing the URI, columns, texts
 * and about text, and replacing the adapter with ProfileListAdapter. On top of the base handling,
 * the adapter's own observer is registered on resume and unregistered on pause. Any context menu
 * choice opens the selected profile.
 */
package com.bravario.android.activity;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;

import com.bravario.android.R;
import com.bravario.android.data.provider.SamContract;
import com.bravario.android.fragments.FaceFragment;
import com.bravario.android.util.ProfileListAdapter;

public class ByChanceActivity extends BlockListActivity {
	@Override
	protected final Uri getContentUri() {
		return SamContract.ListBychanceMatchesColumns.contentUri;
	}

	@Override
	protected final int getItemLayout() {
		return R.layout.sam_bychance_match_listview_item;
	}

	@Override
	protected final String[] getFromColumns() {
		return new String[]{"photoMediumQualityUrl", "name",
				"age"};
	}

	@Override
	protected final int[] getToViews() {
		return new int[]{
				R.id.sam_plist_img_profile,
				R.id.sam_plist_username,
				R.id.sam_plist_second_line
		};
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		titleView.setText(getResources().getString(R.string.sam_home_by_chance));
	}

	@Override
	public void onPause() {
		super.onPause();
		// Runs after the base onPause, which keeps the adapter, so it is still a
		// ProfileListAdapter here.
		if (adapter != null) {
			((ProfileListAdapter) adapter).unregisterObserver();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (adapter != null) {
			((ProfileListAdapter) adapter).registerObserver();
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The chosen item is ignored; every menu entry opens the profile of the row stored by
		// onCreateContextMenu.
		Bundle args = FaceFragment.mingleRoomArgs(getSelectedUsername());
		startActivity(ActToFragActivity.createIntent(this, args));
		return true;
	}

	/**
	 * Uses {@link ProfileListAdapter} to show the profile photo, sex, age and location of each match
	 */
	@Override
	protected final void setCursor(Cursor cursor) {
		adapter = new ProfileListAdapter(this,
				cursor, username, "name",
				cursor.getColumnIndex("sex"),
				cursor.getColumnIndex("age"),
				cursor.getColumnIndex("lat"),
				cursor.getColumnIndex("lon"),
				-1, -1, cursor.getColumnIndex("photoMediumQualityUrl"));
		listView.setAdapter(adapter);
	}

	@Override
	protected final String getUsernameColumn() {
		// Rows are identified by the name column, the same column passed to ProfileListAdapter as
		// the label.
		return "name";
	}

	@Override
	protected final int getEmptyTextRes() {
		return R.string.sam_bychance_list_empty;
	}

	@Override
	protected final int getLoadingTitleRes() {
		return R.string.sam_bychance_loading_title;
	}

	@Override
	protected final int getLoadingMessageRes() {
		return R.string.sam_bychance_loading_message;
	}

	@Override
	protected final int getContextMenuRes() {
		return R.menu.sam_viewed_me_list_item_menu;
	}

	@Override
	protected final int getAboutTextRes() {
		return R.string.sam_bychance_header_description;
	}
}
