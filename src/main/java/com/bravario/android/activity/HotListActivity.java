/*
 * Lists hot-list profiles by filling in the hooks inherited from BlockListActivity: the content
 * URI, username column and view, layouts, strings and context menu. setCursor wraps each cursor in
 * a ProfileListAdapter, whose observer is registered while the screen is resumed and released on
 * pause. The context menu's send-message action opens a conversation when messaging is allowed and
 * the subscription screen otherwise.
 */
package com.bravario.android.activity;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;

import com.bravario.android.R;
import com.bravario.android.data.provider.SamContract;
import com.bravario.android.util.AppLog;
import com.bravario.android.util.MessageSender;
import com.bravario.android.util.ProfileListAdapter;

public class HotListActivity extends BlockListActivity {

	private static final String	TAG	= "SAM" + HotListActivity.class.getSimpleName();

	@Override
	protected final Uri getContentUri() {
		return SamContract.ListHotColumns.contentUri;
	}

	@Override
	protected final String[] getFromColumns() {
		return new String[] { "username" };
	};

	@Override
	protected final int[] getToViews() {
		return new int[] { R.id.sam_plist_username };
	};

	@Override
	protected final String getUsernameColumn() {
		return "username";
	}

	@Override
	protected final int getItemLayout() {
		return R.layout.sam_profile_listview_item;
	}

	@Override
	protected final int getEmptyTextRes() {
		return R.string.sam_hot_list_empty;
	}

	@Override
	protected final int getLoadingTitleRes() {
		return R.string.sam_hot_list_loading_title;
	}

	@Override
	protected final int getLoadingMessageRes() {
		return R.string.sam_hot_list_loading_message;
	};

	@Override
	protected final int getContextMenuRes() {
		return R.menu.sam_hot_list_item_menu;
	}

	@Override
	protected final void setCursor(Cursor cursor) {
		// Each cursor gets a new adapter, and onPause and onResume later cast the field back to
		// ProfileListAdapter.
		adapter = new ProfileListAdapter(this, cursor, username, "username", -1, -1, -1, -1, -1, -1, -1);
		listView.setAdapter(adapter);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		AppLog.logInfo(TAG, "onCreate");
		super.onCreate(savedInstanceState);

		// titleView is used only after super.onCreate returns, which must have assigned it.
		titleView.setText(getResources().getString(R.string.sam_hot_list_title));
	}

	@Override
	public void onPause() {
		super.onPause();

		if (adapter != null) {
			ProfileListAdapter profileListAdapter = (ProfileListAdapter) adapter;
			profileListAdapter.unregisterObserver();
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		if (adapter != null) {
			ProfileListAdapter profileListAdapter = (ProfileListAdapter) adapter;
			profileListAdapter.registerObserver();
		}
	}


	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final String username = getSelectedUsername();
		switch (item.getItemId()) {
			case R.id.sam_block_list_menu_send_message:
				// Extras use the keys ConversationActivity.restoreState reads, so the conversation
				// opens with the selected user as interlocutor.
				if (MessageSender.canMessage(this.username, getSelectedUsername(), getApplicationContext())) {
					Intent intent = new Intent(this, ConversationActivity.class);
					intent.putExtra("interlocutor", username);
					intent.putExtra("fromNotif", true);
					startActivity(intent);
					return true;
				} else {
					Intent intent = new Intent(this, CarouselSubscriptionActivity.class);
					startActivity(intent);
					// The break falls through to super.onContextItemSelected, as does any other
					// menu item.
					break;
				}
		}
		return super.onContextItemSelected(item);
	}
}
