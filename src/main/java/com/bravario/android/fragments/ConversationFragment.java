package com.bravario.android.fragments;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.bravario.android.R;
import com.bravario.android.activity.ActToFragActivity;
import com.bravario.android.component.RoundedImageView;
import com.bravario.android.data.model.ConversationMessage;
import com.bravario.android.data.model.Profile;
import com.bravario.android.data.model.Session;
import com.bravario.android.data.provider.ProviderQuery;
import com.bravario.android.data.provider.SamContract;
import com.bravario.android.profile.ConversationMessageConverter;
import com.bravario.android.util.AppLog;
import com.bravario.android.util.AvatarLoader;
import com.bravario.android.util.LayoutParamsCopier;

/**
 * A fragment which shows one conversation as a list.
 * If passed a conversation partner's username in its arguments, it
 * will load that conversation and show it.
 * <p/>
 * Hosting classes can load avatars of the user and the partner for this fragment to show purposes.
 * Alternatively, this class can load them itself (but this only has to be done once per partner-user pair).
 */
public class ConversationFragment extends ListFragment implements AvatarLoader.ProfileListener {
	
	static final String TAG = "SAM" + ConversationFragment.class.getSimpleName();

	/**
	 * Static, so it reflects the latest onStart or onStop of any instance, not just this one.
	 */
	static boolean started = false;

	/**
	 * Call to generate an arguments bundle for this fragment.
	 */
	public static Bundle newArguments(final String userName) {
		// The "interlocutor" key must match the one read in onCreateView and written in
		// onSaveInstanceState.
		final Bundle bundle = new Bundle();
		bundle.putString("interlocutor", userName);
		return bundle;
	}

	protected String username;
	protected Profile myProfile;
	protected String interlocutor;
	protected Profile interlocutorProfile;
	protected ContentResolver contentResolver;
	protected ContentObserver contentObserver;
	protected View.OnClickListener itemClickListener;
	protected View.OnClickListener avatarClickListener;
	protected Refresher refresher;

	ImageLoader imageLoader = ImageLoader.getInstance();
	protected Cursor cursor;

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		final FragmentActivity activity = getActivity();
		contentResolver = activity.getContentResolver();
		// onCreateView runs before onActivityCreated, so username has already been set from the
		// session here.
		final String myUsername = username;
		// Request both avatars. We pass ourselves as a ProfileListener
		// in order to get notified when the profile data is available.
		myProfile = AvatarLoader.downloadProfileAsync(activity, myUsername, myUsername, this);
		final String interlocutorUsername = interlocutor;
		interlocutorProfile = AvatarLoader.downloadProfileAsync(activity, interlocutorUsername, myUsername, this);
	}

	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// next line will ensure that there is not horizontal line under last item
		getListView().setDivider(null);
		final Context context = view.getContext();
		// setCursor and onProfileDownloaded cast getListAdapter() to CursorAdapter, so they rely on this
		// adapter being set.
		setListAdapter(new ConversationCursorAdapter(context));
	}

	@Override
	public void onResume() {
		super.onResume();
		final FragmentActivity activity = getActivity();
		final LoaderManager lm = activity.getSupportLoaderManager();
		// The loader id must match the one used in reloadMessages.
		final int loaderId = 5;
		// Destroying first makes initLoader create a new loader on every resume instead of reusing
		// one left over from an earlier resume.
		lm.destroyLoader(loaderId);
		lm.initLoader(loaderId, null, new LoaderManager.LoaderCallbacks<Cursor>() {
			
			private final String tag = TAG + "LoaderCB";

			@Override
			public void onLoadFinished(final Loader<Cursor> loader, final Cursor data) {
				// Stays -1 in the log when the cursor is null. Messages are marked read only when
				// at least one row exists.
				int count = -1;
				if (data != null) {
					count = data.getCount();
					if (count > 0) {
						// If new messages are available, mark them all
						// as read.
						final Context context = loader.getContext();
						ConversationMessageConverter.markConversationAsRead(context, interlocutor);
					}
				}
				AppLog.logInfo(this.tag, "onLoadFinished with new cursor of size " + count);
				setCursor(data);
			}

			@Override
			public Loader<Cursor> onCreateLoader(final int id, final Bundle bundle) {
				AppLog.logInfo(this.tag, "onCreateLoader for id " + id);
				// Rows are sorted oldest first, so the last row is the newest, which is where
				// setCursor scrolls.
				return new CursorLoader(getActivity()
								, ProviderQuery.buildModeUri(SamContract.MessagesConversationColumns.contentUri, 2)
								, null
								, "interlocutor =?"
								, new String[]{interlocutor}
								, "date_sent ASC"
				);
			}

			@Override
			public void onLoaderReset(final Loader<Cursor> loader) {
				AppLog.logInfo(this.tag, "onLoaderReset");
				((CursorAdapter) getListAdapter()).swapCursor(null);
				cursor = null;
			}
		});
		// Keep the conversation refreshed in the background.
		if (refresher == null) {
			refresher = new Refresher();
			if (refresher.handler == null) {
				// Bound to the looper of the thread running onResume.
				refresher.handler = new Handler();
			}
			refresher.handler.post(refresher);
		}
		// We are using a ContentObserver to get notified when a record is inserted/updated
		// in Messages table.
		// Try and get a reference to the ContentResolver
		// (must have one to register an observer)
		final Context moduleContext = getActivity();
		// The resolver saved in onActivityCreated is the fallback when there is no activity.
		// Registration is skipped only when both are missing.
		if ((moduleContext == null) && (contentResolver == null)) {
			AppLog.logError(TAG, "Neither CR nor context to register observers with.", null);
			return;
		}
		if (moduleContext != null) {
			contentResolver = moduleContext.getContentResolver();
		}

		// This observer schedules a reload every time the messages
		// are updated in the database.
		final ContentObserver observer = new ContentObserver(new Handler()) {
			@Override
			public void onChange(final boolean selfChange) {
				super.onChange(selfChange);
				reloadMessages();
			}
		};

		// Kept so onPause can unregister it. Each resume registers one observer and each pause
		// removes it.
		contentObserver = observer;

		contentResolver.registerContentObserver(
				SamContract.MessagesConversationColumns.contentUri,
				true, observer
		);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		final ViewGroup viewGroup = (ViewGroup) inflater.inflate(R.layout.sam_conversation, container, false);
		// Saved state is preferred over the arguments, and both hold "interlocutor". Without
		// either one, args is null here.
		final Bundle args = savedInstanceState == null ? getArguments() : savedInstanceState;
		username = Session.getInstance().getUsername();
		interlocutor = args.getString("interlocutor");
		final FragmentActivity activity = getActivity();
		itemClickListener = new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// The item was clicked, there's no currently defined action
			}
		};
		// Captures the activity and interlocutor as they are at view creation.
		avatarClickListener = new onInterlocutorClickListener(activity, interlocutor);
		return viewGroup;
	}

	@Override
	public void onPause() {
		super.onPause();
		if (refresher != null) {
			refresher.handler.removeCallbacks(refresher);
			refresher = null;
		}
		if (contentObserver != null) {
			contentResolver.unregisterContentObserver(contentObserver);
			contentObserver = null;
		}
	}

	@Override
	public void onSaveInstanceState(final Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putString("interlocutor", interlocutor);
	}

	@Override
	public final void onProfileDownloaded(final String userName, final Profile profile) {
		// Any user name other than our own is treated as the interlocutor's.
		if (userName.equals(username)) {
			myProfile = profile;
		} else {
			interlocutorProfile = profile;
		}

		// The adapter is notified from the main looper, whichever thread delivers this callback.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				((CursorAdapter) getListAdapter()).notifyDataSetChanged();
			}
		});
	}

	@Override
	public final void onProfileDownloadFailed(final String userName) {
		final FragmentActivity activity = getActivity();
		// The toast is shown only while the fragment is attached to an activity.
		if (null != activity) {
			Toast.makeText(activity, R.string.sam_profile_load_failed_no_avatars, Toast.LENGTH_LONG).show();
		}
	}


	public final void reloadMessages() {
		final FragmentActivity activity = getActivity();
		// Does nothing when the fragment is detached or the loader doesn't exist yet.
		if (activity != null) {
			final int loaderId = 5;
			final Loader<Cursor> loader = activity.getSupportLoaderManager().getLoader(loaderId);
			if (loader != null) {
				loader.onContentChanged();
			}
		}
	}

	protected final void setCursor(final Cursor cursor) {
		final CursorAdapter cursorAdapter = (CursorAdapter) getListAdapter();
		cursorAdapter.swapCursor(cursor);
		// If the fragment is visible, then scroll the list to the end of it (where it shows the most recent message).
		if (isAdded()) {
			final ListView listView = getListView();
			// Selects the last, newest row. An empty cursor gives -1.
			listView.setSelection(cursorAdapter.getCount() - 1);
		}
		this.cursor = cursor;
	}

	@Override
	public void onStart() {
		super.onStart();
		started = true;
	}

	@Override
	public void onStop() {
		super.onStop();
		started = false;
	}

	class ConversationCursorAdapter extends CursorAdapter {

		protected RelativeLayout.LayoutParams wrapperParams;
		protected RelativeLayout.LayoutParams avatarParams;
		protected RelativeLayout.LayoutParams textParams;

		ConversationCursorAdapter(final Context context) {
			super(context, null, false);
		}

		/**
		 * Inflate a fresh bubble view
		 */
		@Override
		public final View newView(final Context context, final Cursor cursor, final ViewGroup viewGroup) {
			final LayoutInflater layoutInflater = LayoutInflater.from(context);
			return layoutInflater.inflate(R.layout.sam_conv_list_item, viewGroup, false);
		}

		/**
		 * Bind a cursor's data to already inflated bubble view
		 */
		@Override
		public final void bindView(final View view, final Context context, final Cursor cursor) {
			// Each bind builds a new ConversationMessage, and no body is recycled.
			final boolean recycleBodyIfPossible = false;
			final ConversationMessage conversationMessage = ConversationMessageConverter.toConversationMessage(
					cursor
					, recycleBodyIfPossible
			);

			// If a message is unread, it will be marked as read when displayed
			final int messageType = conversationMessage.getType();
			// Runs on every bind, including rebinds of rows that are already read.
			ConversationMessageConverter.markMessageAsRead(context, conversationMessage, messageType);

			final RoundedImageView itemAvatar = (RoundedImageView) view.findViewById(R.id.sam_message_avatar);
			final TextView itemText = (TextView) view.findViewById(R.id.sam_message);
			final ImageView itemPhoto = (ImageView) view.findViewById(R.id.sam_message_photo);
			final TextView itemDate = (TextView) view.findViewById(R.id.sam_message_date);
			final RelativeLayout itemWrapper = (RelativeLayout) view.findViewById(R.id.wrapper);

			// The tag ensures a recycled view gets its listener only once.
			if (view.getTag(R.id.tag_has_click_listener) == null) {
				view.setOnClickListener(itemClickListener);
				view.setTag(R.id.tag_has_click_listener, Boolean.TRUE);
			}

			if (itemAvatar.getTag(R.id.tag_has_click_listener) == null) {
				itemAvatar.setOnClickListener(avatarClickListener);
				itemAvatar.setTag(R.id.tag_has_click_listener, Boolean.TRUE);
			}

			// Captured once from the first inflated views, before any rule has been added to them.
			if (wrapperParams == null) {
				wrapperParams = (RelativeLayout.LayoutParams) itemWrapper.getLayoutParams();
			}

			if (avatarParams == null) {
				avatarParams = (RelativeLayout.LayoutParams) itemAvatar.getLayoutParams();
			}

			if (textParams == null) {
				textParams = (RelativeLayout.LayoutParams) itemText.getLayoutParams();
			}

			// Fresh copies on every bind keep the rules added for one message type from staying on
			// a recycled view shown for the other type.
			final RelativeLayout.LayoutParams wrapperParamsCopy = LayoutParamsCopier.copy(wrapperParams);
			final RelativeLayout.LayoutParams avatarParamsCopy = LayoutParamsCopier.copy(avatarParams);
			final RelativeLayout.LayoutParams textParamsCopy = LayoutParamsCopier.copy(textParams);

			itemWrapper.setLayoutParams(wrapperParamsCopy);
			itemAvatar.setLayoutParams(avatarParamsCopy);
			itemText.setLayoutParams(textParamsCopy);

			// Type 2 is a message sent by the user
			if (messageType == 2) {
				if (myProfile != null) {
					AvatarLoader.showProfileAvatar(myProfile, itemAvatar);
				}

				// The user's own messages are aligned right, with the text left of the avatar.
				// Other messages have the text right of the avatar.
				wrapperParamsCopy.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				avatarParamsCopy.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				textParamsCopy.addRule(RelativeLayout.LEFT_OF, R.id.sam_message_avatar);

				itemText.setBackgroundResource(R.drawable.bubble_send);
				itemText.setTextColor(ContextCompat.getColor(getActivity(), R.color.light__sent_message_foreground));
			} else {
				if (interlocutorProfile != null) {
					AvatarLoader.showProfileAvatar(interlocutorProfile, itemAvatar);
				}

				textParamsCopy.addRule(RelativeLayout.RIGHT_OF, R.id.sam_message_avatar);
				itemText.setBackgroundResource(R.drawable.bubble_recv);
				itemText.setTextColor(ContextCompat.getColor(getActivity(), R.color.light__recv_message_foreground));
			}

			if (conversationMessage.getMessagePhoto() != null) {
				imageLoader.displayImage(
						conversationMessage.getMessagePhoto()
						, itemPhoto
				);
			} else {

				// release photo from adapter data
				itemPhoto.setTag(null);
				itemPhoto.setImageBitmap(null);

			}
			// The body is processed against the current user's name.
			final String processedBody = conversationMessage.getProcessedBody(context, username);

			itemText.setText(processedBody);
			itemDate.setText(conversationMessage.getDateSentForDisplay(context));
		}
	}

	static class onInterlocutorClickListener implements View.OnClickListener {

		protected final String interlocutor;
		protected final Activity activity;

		onInterlocutorClickListener(final Activity activity, final String interlocutor) {
			this.activity = activity;
			this.interlocutor = interlocutor;
		}

		/**
		 * The avatar was clicked, so we initiate the chat room view and show it.
		 */
		@Override
		public void onClick(final View v) {
			// Opens the chat room for the interlocutor captured at construction.
			activity.startActivity(ActToFragActivity.createIntent(activity, FaceFragment.mingleRoomArgs(interlocutor)));
		}
	}

	class Refresher implements Runnable {
		Handler handler;
		/**
		 * 60000 ms, so one refresh per minute.
		 */
		private int intervalMillis = 60000;

		private Refresher() {
		}

		public void run() {
			if (getActivity() != null) {
				final FragmentActivity activity = getActivity();
				if (activity != null) {
					// Re-query the conversation so that it gets refreshed
					final Uri refreshUri = ProviderQuery.buildModeUri(
							SamContract.MessagesConversationColumns.contentUri
							, 1
					);
					final ContentResolver cr = activity.getContentResolver();
					// Queries the mode 1 URI for this interlocutor so the provider refreshes the
					// conversation.
					cr.query(
							refreshUri
							, null
							, "interlocutor =?"
							, new String[]{interlocutor}
							, null
					);
				}
			}
			// The refresher reposts even when no activity is attached, until onPause removes it.
			handler.postDelayed(this, intervalMillis);
		}
	}
}
