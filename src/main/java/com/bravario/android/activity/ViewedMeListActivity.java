/*
 * Lists the users who viewed the current user's profile, built on BlockListActivity. It supplies
 * the viewed-me content URI, the column-to-view bindings, the row layout and the text resources.
 * Rows are shown through a ProfileListAdapter whose observer is registered only while the activity
 * is resumed. A long-press menu on a row opens a conversation, adds the user to the hot or block
 * list, or opens the profile.
 */
package com.bravario.android.activity;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Toast;

import com.bravario.android.R;
import com.bravario.android.data.provider.ProviderQuery;
import com.bravario.android.data.provider.SamContract;
import com.bravario.android.fragments.FaceFragment;
import com.bravario.android.util.ProfileListAdapter;

public class ViewedMeListActivity extends BlockListActivity {
	
	private static final String logTag = "SAM" + ViewedMeListActivity.class.getSimpleName();
	
	
	@Override
	protected final String[] getFromColumns() {
		// Must stay in step with getToViews: photo goes to the image, name to the username, sex
		// to the second line, and city to the distance view.
		return new String[]{"photoMediumQualityUrl", "name", "sex", "city"};
	}

	@Override
	protected final int[] getToViews() {
		return new int[]{R.id.sam_plist_img_profile, R.id.sam_plist_username, R.id.sam_plist_second_line,
				R.id.sam_plist_distance};
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		titleView.setText(getResources().getString(
				R.string.sam_viewed_me_list_title));
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// The adapter is null until setCursor runs. Unregistering here and registering again in
		// onResume stops it from observing changes while the activity is in the background.
		if(this.adapter != null) {
			((ProfileListAdapter)this.adapter).unregisterObserver();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if(this.adapter != null) {
			((ProfileListAdapter)this.adapter).registerObserver();
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Every action below works on the username of the row the menu was opened for.
		String un = getSelectedUsername();
		Intent intent;
		switch(item.getItemId()) {
		case R.id.sam_viewed_list_menu_send_message:
			intent = new Intent(this, ConversationActivity.class);
			intent.putExtra("interlocutor", un);
			intent.putExtra("fromNotif", true);
			startActivity(intent);
			return true;
		case R.id.sam_viewed_me_list_menu_hot_list:
			Toast.makeText(this, R.string.sam_profile_adding_hot, Toast.LENGTH_SHORT).show();
			// The toast appears before the insert call, so it does not confirm that the user was
			// added.
			ProviderQuery.insertTarget(this, SamContract.ListHotColumns.contentUri, un);
			return true;
		case R.id.sam_viewed_me_list_menu_block_list:
			Toast.makeText(this, R.string.sam_profile_adding_block, Toast.LENGTH_SHORT).show();
			ProviderQuery.insertTarget(this, SamContract.ListBlockedColumns.contentUri, un);
			return true;
		case R.id.sam_viewed_me_list_menu_profile:
			intent = ActToFragActivity.createIntent(this, FaceFragment.mingleRoomArgs(un));
			startActivity(intent);
			return true;
		default:
			return super.onContextItemSelected(item);
		}
	}

	@Override
	protected final void setCursor(Cursor c) {
		// Passes "name" as the username column, column indexes for sex, city, region and photo,
		// and -1 for three slots this list does not fill. getColumnIndex also gives -1 for any
		// column the cursor lacks.
		this.adapter = new ProfileListAdapter(this, c, username, 
				"name",
				c.getColumnIndex("sex"),
				-1,
				-1,
				-1,
				c.getColumnIndex("city"),
				c.getColumnIndex("region"),
				c.getColumnIndex("photoMediumQualityUrl"));
		listView.setAdapter(this.adapter);
	}

	@Override
	protected final String getUsernameColumn() {
		// Must match the "name" column passed to the adapter in setCursor.
		return "name";
	}

	@Override
	protected final Uri getContentUri() {
		return SamContract.ListViewedMeColumns.contentUri;
	}

	@Override
	protected final int getItemLayout() {
		return R.layout.sam_profile_listview_item;
	}

	@Override
	protected final int getEmptyTextRes() {
		return R.string.sam_viewed_me_list_empty;
	}

	@Override
	protected final int getLoadingTitleRes() {
		return R.string.sam_viewed_me_list_loading_title;
	}

	@Override
	protected final int getLoadingMessageRes() {
		return R.string.sam_viewed_me_list_loading_message;
	}

	@Override
	protected final int getContextMenuRes() {
		return R.menu.sam_viewed_me_list_item_menu;
	}
}
