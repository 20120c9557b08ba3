/*
 * Shows messages in an expandable list. The groups come from a group URI, and each group's
 * children are queried for one conversation partner. onActivityCreated sets up the adapter, click
 * and context-menu handling, builds both URIs, starts a cursor loader and also runs a direct
 * query, so the group cursor can come from either source; currentCursorFromLoader records which
 * one, and onDestroy closes only a directly queried cursor. Subclasses supply the URIs,
 * projections, adapter, menu handling and text resources. When an avatar's profile is not yet
 * local, a content observer retries the lookup once the profile data changes.
 */
package com.bravario.android.fragments;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CursorTreeAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.bravario.android.R;
import com.bravario.android.SAMApplication;
import com.bravario.android.activity.MessagesActivity;
import com.bravario.android.activity.ProfileActivity;
import com.bravario.android.data.model.Profile;
import com.bravario.android.data.provider.ProviderHelper;
import com.bravario.android.data.provider.WebImageLoader;
import com.bravario.android.factory.ProfileFactory;
import com.bravario.android.util.Log;

import java.net.MalformedURLException;
import java.net.URL;

public abstract class MessagesExpandableFragment extends SherlockExpandableListFragment {
	private static final String TAG = "SAM"+MessagesExpandableFragment.class.getSimpleName();
	
	protected String username;
	
	/**
	 * Null whenever no selection action mode is active; the child click listener uses this to
	 * choose between opening a message and toggling its check state.
	 */
	protected ActionMode currentActionMode;
	
	protected ContentResolver contentResolver;
	
	/**
	 * Only one pending avatar observer is kept at a time: registering a new one unregisters the
	 * previous one, and onPause unregisters and clears it.
	 */
	protected ContentObserver dataObserver;
	
	protected Uri messageListUri;
	
	protected Uri messageListGroupUri;
	
	private WebImageLoader imageLoader;
	
	/**
	 * Group cursor currently handed to the adapter; updateDataCursor closes it when a newer cursor
	 * replaces it.
	 */
	private Cursor currentCursor;
	
	/**
	 * True when currentCursor came from onLoadFinished, in which case onDestroy leaves closing it
	 * to the loader.
	 */
	private boolean currentCursorFromLoader;
	
	private LoaderManager.LoaderCallbacks<Cursor> loaderManager;
	
	protected ActionMode.Callback selectionAMCallback = new ActionMode.Callback() {
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			SherlockFragmentActivity abs = (SherlockFragmentActivity) getActivity();
			MenuInflater inflater = abs.getSupportMenuInflater();
			inflater.inflate(R.menu.sam_messages_context_menu, menu);
			return true;
		}
		
		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// The list switches to multiple choice each time the mode is prepared; returning false
			// reports that the menu was not changed.
			getExpandableListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
			return false;
		}
		
		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			switch(item.getItemId()) {
				case R.id.sam_messages_menu_delete :
					Toast.makeText(MessagesExpandableFragment.this.getActivity(), "TODO", Toast.LENGTH_SHORT).show();
					mode.finish();
					return true;
			}
			return false;
		}
		
		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// Choices are cleared before leaving multiple-choice mode so no checked state carries
			// into the next action mode.
			getExpandableListView().clearChoices();
			getExpandableListView().setChoiceMode(ListView.CHOICE_MODE_NONE);
			currentActionMode = null;
		}
	};
	
	/**
	 * Upper bound in characters for limitBodyForSubject.
	 */
	protected static final int MAX_SUBJECT_LEN = 500;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		imageLoader = WebImageLoader.getInstance(getActivity());
		
		mSetEmptyText = false;
		// Assumes a MessagesActivity host; while it is refreshing the list shows the loading text,
		// and onLoadFinished later replaces it with the no-messages text.
		if (((MessagesActivity)getActivity()).isRefreshing()) {
			setEmptyText(getActivity().getString(getLoadingMessagesResourceId()));
		}
		else {
			setEmptyText(getActivity().getString(getNoMessagesResourceId()));
		}
		
		contentResolver = getActivity().getContentResolver();
		
		username = ((SAMApplication)getActivity().getApplication()).getUsername();
		
		getExpandableListView().setBackgroundDrawable(getResources().getDrawable(R.drawable.list_box));
		// The adapter must be set before the loader or refreshCursor run, because updateDataCursor
		// casts it to CursorTreeAdapter to hand over the group cursor.
		setListAdapter(createCursorAdapter());
		
		getExpandableListView().setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				if (currentActionMode == null) {
					// Only the group position and id are forwarded; the child position is not
					// passed on.
					onListItemClick(parent, v, groupPosition, id);
				}
				else {
					// In action mode a child tap toggles the check state keyed by the child's flat
					// list position instead of opening the item. Returning true consumes the click.
					int flatPosition = getExpandableListView().getFlatListPosition(
							ExpandableListView.getPackedPositionForChild(groupPosition, childPosition));
					checkItem(flatPosition, !getExpandableListView().isItemChecked(flatPosition));
				}
				return true;
			}
		});

		registerForContextMenu(getExpandableListView());
		
		loaderManager = new LoaderManager.LoaderCallbacks<Cursor>() {
			@Override
			public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
				Log.i(getClass().getSimpleName(), "onCreateLoader for id "+id);
				// A null projection returns all columns; messageListGroupUri is read at this
				// point, which is why createMessageUris runs before initLoader.
				CursorLoader loader =  new CursorLoader(
						getActivity(),
						messageListGroupUri,
						null,
						null,
						null,
						null);
				return loader;
			}

			@Override
			public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
				Log.i(getClass().getSimpleName(), "onLoadFinished with new cursor "+data);
				// A null result is ignored and the current cursor stays in place.
				if (data != null) {
					Log.i(getClass().getSimpleName(), "onLoadFinished with new cursor "+data + " of size " +data.getCount());
					updateDataCursor(data);
					currentCursorFromLoader = true;
					// The view can already be gone when the load finishes, so the empty text is
					// updated only while it exists.
					if (getView() != null) {
						setEmptyText(getActivity().getString(getNoMessagesResourceId()));
					}
				}
			}

			@Override
			public void onLoaderReset(Loader<Cursor> loader) {
				Log.i(getClass().getSimpleName(), "onLoaderReset");
			}
		};
		
		// Must run before initLoader and refreshCursor, since both query these URIs.
		createMessageUris();
		
		getActivity().getSupportLoaderManager().initLoader(getLoaderId(), null, loaderManager);
		
		// A direct query fills the list at once, without waiting for the loader; that cursor is
		// marked as not owned by the loader.
		refreshCursor();
	}
	
	public void onPause() {
		super.onPause();
		
		if (dataObserver != null) {
			contentResolver.unregisterContentObserver(dataObserver);
			dataObserver = null;
		}
	}
	
	@Override
	public void onDestroy() {
		if (currentCursor != null && !currentCursorFromLoader) {
			currentCursor.close();
		}
		
		super.onDestroy();
	}
	
	protected abstract int getLoaderId();
	
	protected abstract int getNoMessagesResourceId();
	
	protected abstract int getLoadingMessagesResourceId();
	
	protected abstract void createContextMenu(ExpandableListView.ExpandableListContextMenuInfo info, ContextMenu menu);
	
	/**
	 * Receives the menu item id, the adapter id of the long-pressed group or child, and its view.
	 */
	protected abstract boolean onContextItemClick(int itemId, long rowId, View targetView);
	
	protected abstract boolean onStartSelectionActionMode(AdapterView<?> parent, View view, int position, long id);
	
	/**
	 * Called once in onActivityCreated; the result must be a CursorTreeAdapter because
	 * updateDataCursor casts to it.
	 */
	protected abstract CursorTreeAdapter createCursorAdapter();
	
	protected abstract void onListItemClick(ExpandableListView parent, View v, int groupPosition, long id);
	
	protected abstract String[] getProjection();
	
	protected abstract String[] getProjectionGroup();
	
	/**
	 * Base URIs are passed through ProviderHelper.createUri for querying, while the bare base URIs
	 * serve as the cursors' notification URIs.
	 */
	protected abstract Uri getBaseMessagesUri();
	
	protected abstract Uri getBaseMessagesGroupUri();
	
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        //only handle the context menu of the expandable list itself
        if (v.getId() == getExpandableListView().getId()) {
            ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) menuInfo;
        	createContextMenu(info, menu);
        }
	}
	
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		// Only expandable-list menu info is forwarded; returning false for other kinds lets
		// Android offer the item to other handlers.
		if (item.getMenuInfo() == null) {
			Log.w(TAG, "Menu info is null!");
			return false;
		}
		else if (item.getMenuInfo() instanceof AdapterView.AdapterContextMenuInfo) {
			return false;
		}
		else if (item.getMenuInfo() instanceof ExpandableListView.ExpandableListContextMenuInfo) {
			ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) item.getMenuInfo();
			return onContextItemClick(item.getItemId(), info.id, info.targetView);
		}
		else {
			Log.w(TAG, "Received onContextItemSelected for unexpected type: "+item.getMenuInfo().getClass());
			return false;
		}
	}
	
	protected void checkItem(int checkedPosition, boolean isChecked) {
		getExpandableListView().setItemChecked(checkedPosition, isChecked);
		// The subtitle count is read after the change, so checking a third row formats
		// sam_x_selected with 3; currentActionMode must be non-null here.
		currentActionMode.setSubtitle(getString(R.string.sam_x_selected, getExpandableListView().getCheckedItemIds().length));
	}
	
	protected void createMessageUris() {
		// Both URIs are built with the same extra argument of 2.
		messageListUri = ProviderHelper.createUri(
				getBaseMessagesUri(),
				2);
		messageListGroupUri = ProviderHelper.createUri(
				getBaseMessagesGroupUri(),
				2);
	}
	
	/**
	 * A non-null url is fetched directly and the view's download tag is cleared. With a null url
	 * the profile is looked up locally: the first call (allowFetch true) tags the view with the
	 * profile name, and the observer's retry (allowFetch false) checks that tag first.
	 */
	protected void downloadAvatarBitmapToImageView(final String profileName, final URL url, final ImageView imageView, boolean allowFetch) {
		if (url == null) {
			if (allowFetch) {
				imageView.setTag(R.id.tag_profile_download_name, profileName);
			}
			else {
				// Reused list rows may have been rebound to another profile before the retry
				// fires; a tag mismatch, including a null tag, stops the retry here.
				if (!profileName.equals(imageView.getTag(R.id.tag_profile_download_name))) {
					//meantime this view is set to a diff profile. abandon!
					return;
				}
			}
			
			Context ctx = getActivity();
			final ContentResolver cr = ctx.getContentResolver();
			// allowFetch is part of the URI, and the observer below watches this URI and its
			// descendants.
			Uri profileUri = ProviderHelper.createProfileUri(
					username,
					profileName,
					allowFetch,
					false,
					true);
			
			Profile profile = null;
			
			//the inbox and wink lists load the profile discreetly if it is hidden
			if (getClass().equals(InboxListFragment.class) || getClass().equals(WinkListFragment.class)) {
				profile = ProfileFactory.getDiscreetlyIfHidden(ctx, username, profileName, allowFetch, true);
			}
			else {
				profile = ProfileFactory.getEvidently(ctx, username, profileName, allowFetch, true);
			}
			
			// A placeholder and an observer are set up only on the first attempt; on the retry, a
			// profile that is still missing leaves the view as it is.
			if (profile == null && allowFetch) {
				//use a temp image
				imageView.setImageResource(R.drawable.sam_map_profile_male);
				
				// The single shared observer means a newer avatar request replaces the retry still
				// pending for an earlier row.
				if (dataObserver != null) {
					cr.unregisterContentObserver(dataObserver);
				}
				
				dataObserver = new ContentObserver(new Handler()) {
					@Override
					public void onChange(boolean selfChange) {
						// The observer unregisters itself on its first change, so it fires once;
						// the identity check skips the retry if it has since been replaced or
						// cleared, and the activity check skips it once the fragment is detached.
						cr.unregisterContentObserver(this);
						if (dataObserver == this && getActivity() != null) {
							downloadAvatarBitmapToImageView(profileName, url, imageView, false);
						}
					}
				};
				cr.registerContentObserver(profileUri, true, dataObserver);
			} else if (profile != null) {
				if (profile.getPhoto() == null) {
					// Gender value 1 gets the male drawable and any other value gets the female
					// one.
					if (profile.getGender() == 1) {
						imageView.setImageResource(R.drawable.sam_map_profile_male);
					}
					else {
						imageView.setImageResource(R.drawable.sam_map_profile_female);
					}
				}
				else {
					imageLoader.fetchImageForImageView(imageView, profile.getPhoto(), -1, -1, ImageView.ScaleType.CENTER_CROP);
				}
			}
		}
		else {
			// Clearing the tag also makes any pending retry for this view abandon at the tag
			// check.
			imageView.setTag(R.id.tag_profile_download_name, null);
			imageLoader.fetchImageForImageView(imageView, url, -1, -1, ImageView.ScaleType.CENTER_CROP);
		}
	}
	
	/**
	 * Starts ProfileActivity for the username given at construction, passed in the profileName
	 * extra.
	 */
	protected static class avatarOnImageClickListener implements View.OnClickListener {
		protected final String username;
		protected final Context ctx;
		
		public avatarOnImageClickListener(Context ctx, String username) {
			this.ctx = ctx;
			this.username = username;
		}
		
		@Override
		public void onClick(View view) {
			Intent intent = new Intent(ctx, ProfileActivity.class);
			intent.putExtra("profileName", username);
			ctx.startActivity(intent);
		}
    }
	
	protected boolean isMessageStatusRead(int groupPosition, int position) {
		boolean isRead = false;
		// getChild returns the child cursor positioned on that row; a null cursor counts as
		// unread.
		Cursor cur = (Cursor)getExpandableListAdapter().getChild(groupPosition, position);
		if (cur != null) {
			isRead = isMessageStatusRead(cur);
		}
		return isRead;
	}
	
	protected boolean isMessageStatusRead(Cursor cur) {
		int status = cur.getInt(cur.getColumnIndex("is_read"));
		// Any value other than exactly 1 counts as unread.
		return status == 1;
	}
	
	protected String limitBodyForSubject(String body) {
		// body must not be null; a 620-character body yields its first 500 characters, while a
		// 40-character body is returned whole.
		int maxLen = body.length();
		if (maxLen > MAX_SUBJECT_LEN) {
			maxLen = MAX_SUBJECT_LEN;
		}
		final String subject = body.substring(0, maxLen);
        return subject;
	}
	
	protected URL createURL(String urlToConvert) {
		URL url;
		  
		// Null or empty input gives null, and malformed text throws IllegalArgumentException
		// quoting the input.
		if (TextUtils.isEmpty(urlToConvert)) {
			url = null;
		} else {
			try {
	            url = new URL(urlToConvert);
	        } catch(MalformedURLException e) {
	        	throw new IllegalArgumentException("Invalid url path '"+urlToConvert+"'");
	        }
		}

        return url;
	}
	
	protected void refreshCursor() {
		Cursor cur = getDataCursor();
		// A null query result leaves the current cursor and its ownership flag unchanged.
		if (cur != null) {
			updateDataCursor(cur);
			currentCursorFromLoader = false;
		}
	}
	
	/**
	 * The adapter gets the new cursor before the old one is closed, so it never holds a closed
	 * cursor. The last cursor is closed in onDestroy unless the loader owns it.
	 */
	private void updateDataCursor(Cursor newDataCursor) {
		CursorTreeAdapter adapter = (CursorTreeAdapter)getExpandableListAdapter();
		adapter.setGroupCursor(newDataCursor);
		
		if (currentCursor != null) {
			currentCursor.close();
		}
		currentCursor = newDataCursor;
	}
	
	private Cursor getDataCursor() {
		Cursor cursor = contentResolver.query(messageListGroupUri, getProjectionGroup(), null, null, null);
		if (cursor != null) {
			// The notification URI is the base group URI, not the queried URI, so changes reported
			// on the base URI reach this cursor.
			cursor.setNotificationUri(contentResolver, getBaseMessagesGroupUri());
		}
		return cursor;
	}
	
	protected Cursor getChildDataCursor(String withWhom) {
		// withWhom is bound twice so rows match it as either sender or recipient; descending _id
		// puts the newest first.
		Cursor cursor = contentResolver.query(
				messageListUri, getProjection(),
				//rows without a wink type (-1 or NULL) exchanged with the given user
				"(wink_type = -1 OR wink_type IS NULL) " +
				"AND (sender = ? OR sent_to = ?)",
				new String[] {
						withWhom,
						withWhom
				},
				"_id DESC");
		// Changes on the base messages URI notify this child cursor.
		cursor.setNotificationUri(contentResolver, getBaseMessagesUri());
		return cursor;
	}
}
