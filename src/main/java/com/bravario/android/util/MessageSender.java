package com.bravario.android.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.bravario.android.R;
import com.bravario.android.SAMApplication;
import com.bravario.android.activity.CarouselSubscriptionActivity;
import com.bravario.android.component.BaseActivity;
import com.bravario.android.data.asynctask.DataHub;
import com.bravario.android.data.cache.UserLikes;
import com.bravario.android.data.model.Message;
import com.bravario.android.data.model.Profile;
import com.bravario.android.data.model.Session;
import com.bravario.android.data.provider.FetchState;
import com.bravario.android.data.provider.QueryService;
import com.bravario.android.data.provider.SamContract.MessagesConversationColumns;
import com.bravario.android.fragments.dialog.PhotoChooserDialogFragment;
import com.bravario.android.fragments.dialog.ProgressDialogFragment;
import com.bravario.android.profile.ProfileStore;

import java.io.IOException;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Instances of this class manage the lifecycle of sending an outgoing message. You must either create
 * or restore an instance in every activity where you wish to display a progress dialog while sending a message.
 *
 */
public class MessageSender {

	/** Uniquely identifies this component in the log output */
	private static final String TAG = "SAM" + MessageSender.class.getSimpleName();

	/**
	 * To be implemented by clients and instantiated when creating a MessageSender. When sending a message,
	 * the MessageSender clients need to indicate whether the sending succeeded.
	 *
	 */
	public static interface SendListener extends PhotoChooserDialogFragment.photoReceiver{

		/**
		 * Callback (called only for successful sends). Clients may perform additional post-send clean-up in
		 * this method.
		 *
		 */
		public void onSendSucceeded();

		/**
		 * Callback (called only for failed sends). Clients may perform additional reset or clean-up in this
		 * method.
		 *
		 */
		public void onSendFailed();
	}
	protected SendListener listener;
	protected Context context;

	/**
	 * The user to whom the outgoing message is sent
	 */
	protected String interlocutor;

	/**
	 * Id of the outgoing message (to catch system message responses)
	 */
	protected long messageId;


	/**
	 * Points to the outgoing message.
	 */
	protected Uri messageUri;

	/**
	 * Listens for the response from the server regarding the sending of this message
	 */
	protected ContentObserver messageObserver;

	/**
	 * The photo, if any, this message has associated with it
	 */
	protected ImageHelper.ImageInfo attachedPhoto;
	

	protected BaseActivity activity;

	/**
	 * Creates an instance of a MessageSender configured to send a new message to the given
	 * user.
	 *
	 * @param activity     The Activity using this sender.
	 * @param listener     A MessageSender.SendListener that gets notified of certain send outcomes.
	 *                     Specifically when the sending of the message succeeded and when it failed.
	 * @param interlocutor The person to whom we're sending the message.
	 */
	public MessageSender(BaseActivity activity, SendListener listener, String interlocutor) {
		if (interlocutor == null || interlocutor.trim().length() == 0) {
			throw new IllegalArgumentException("interlocutor is null or empty");
		}
		this.activity = activity;
		this.listener = listener;
		context = activity.getApplicationContext();
		this.interlocutor = interlocutor;
	}

	/**
	 * Creates an instance of a MessageSender restored from saved state.
	 *
	 * @param activity    The Activity using this sender.
	 * @param listener    A MessageSender.SendListener that gets notified of certain send outcomes.
	 *                    Specifically when the sending of the message succeeded and when it failed.
	 * @param state       Saved state from a previous instance of MessageSender (acquired with {@link #saveState()} ).
	 */
	public MessageSender(BaseActivity activity, SendListener listener, Bundle state) {
		// getString returns null when the bundle has no interlocutor, so a bundle not produced by
		// saveState makes the delegated constructor throw. A missing messageId reads as 0, meaning
		// no pending send.
		this(activity, listener, state.getString("interlocutor"));

		messageId = state.getLong("messageId");
		attachedPhoto = (ImageHelper.ImageInfo) state.getSerializable("attachedPhotoMetadata");
		if(attachedPhoto != null){
			// The deserialized info is replaced by a fresh read from the same Uri.
			attachedPhoto = ImageHelper.readImageInfo(attachedPhoto.getUri(), context.getContentResolver(), null);
		}
	}

	/**
	 * Returns the status of the current outgoing message. This is a convenience method that should
	 * be used in the leg of the life cycle where you are checking to see if the message was
	 * already in the process of being sent before the Activity using this sender was
	 * paused or destroyed.
	 *
	 * @return The fetch state of the outgoing message, or 0 if there is none. If the message is
	 * still being sent, this method shows the progress dialog again; if it has finished, the
	 * result is handled.
	 *
	 */
	public final int refreshSendStatus() {

		// A messageId of 0 means no send is pending. A new sender and reset() both leave it at 0.
		if (messageId != 0) {
			FetchState state = FetchState.queryFromResolver(context.getContentResolver(), getMessageUri());
			// Make sure the state is in response to *our* message, not some random message that
			// has no origin key or a different one.
			if (state.originKey == messageId) {
				if (state.state == 1) {
					// Still sending
					registerObserver();
					showProgress(true, interlocutor);
				} else if (state.state != 0) {
					// A fresh instance has no observer, so a send that finished while no observer
					// was registered is handled here.
					handleSendResult();
				}
				// The raw state is returned even after handling, so callers can tell finished from
				// pending.
				return state.state;
			}
		}

		return 0;
	}


	/**
	 * Returns an instance state bundle containing all relevant fields from this instance.
	 * Calling {@link #MessageSender(BaseActivity, SendListener, Bundle)}
	 * with this Bundle instance will restore the MessageSender from a known previous state.
	 *
	 */
	public final Bundle saveState() {
		Bundle state = new Bundle();
		state.putString("interlocutor", interlocutor);
		state.putLong("messageId", messageId);
		state.putSerializable("attachedPhotoMetadata", attachedPhoto);

		return state;
	}

	/**
	 * Shows or dismisses (depending on the {@code show} parameter) the photo selection
	 * prompt.
	 *
	 * @param show {@code true} to show the prompt or {@code false} to dismiss it.
	 */
	public final void showPhotoChooser(boolean show) {
		FragmentManager fm = activity.getSupportFragmentManager();
		if (show) {
			FragmentTransaction ft = fm.beginTransaction();
			PhotoChooserDialogFragment fragment = PhotoChooserDialogFragment.newInstance(context);
			ft.add(fragment, "imageChoice").commit();
		} else {
			PhotoChooserDialogFragment photoChooser = (PhotoChooserDialogFragment) fm.findFragmentByTag("imageChoice");

			if (photoChooser != null) {
				FragmentTransaction ft = fm.beginTransaction();
				ft.remove(photoChooser).commitAllowingStateLoss();
			}
		}
	}

	/**
	 * Sends the message to the intended recipient. If the body is empty, an error message is
	 * displayed and nothing is sent.
	 *
	 * @param body             A string containing the message to send.
	 * @return {@code true} if the body is valid and the message is being sent, {@code false} if the
	 *         message body is empty or there is no data connection.
	 */
	public final boolean sendMessage(String body) {
		boolean sendResult = false;

		// body must be non-null, or trim() throws NullPointerException.
		body = body.trim();


		if (TextUtils.isEmpty(body)) {

			// Validation error - no body
			Toast.makeText(context, R.string.sam_compose_no_body_message, Toast.LENGTH_SHORT).show();
		} else {
			sendResult = true;
		}

		// Sending requires a data connection
		if (!QueryService.isOnline(context)) {
			Toast.makeText(context, R.string.sam_action_requires_data, Toast.LENGTH_SHORT).show();
			return false;
		}

		if (sendResult) {
			// Generate a new message id.
			messageId = generateMessageId();

			try {
				// The observer is registered before the insert so that a notification raised by
				// the insert itself is seen.
				registerObserver();
				showProgress(true, interlocutor);
				insertMessage(context.getContentResolver(), messageId, Message.MESSAGE_TYPE_NORMAL, interlocutor, body, attachedPhoto);
			} catch (IOException e) {
				AppLog.logError(TAG, "Can't serialize thumbnail!", e);
				unregisterObserver();
				showProgress(false, null);
				sendResult = false;

				SAMApplication application = (SAMApplication) context.getApplicationContext();
				Tracker t = application.getTracker();
				t.send( new HitBuilders.EventBuilder()
					    .setCategory( "Android:Error" )   //Event Category
					    .setAction( "Thumbnail Could not be serialized" )   //Event Action
					    .setLabel( Session.getInstance().isPremium() ? "Premium" : "Free User" )       //Event Label
					    .build() );
			}
		}

		return sendResult;
	}

	/**
	 * Generates a message id for a message that is not yet on the server. The id is the negated
	 * number of seconds elapsed since a fixed point in time, so such ids are easy to tell apart.
	 *
	 * @return A newly generated message id.
	 */
	private static long generateMessageId() {
		// Ids are negative once the clock passes the fixed offset, which keeps them apart from
		// server ids. For example, 100 seconds past the offset gives -100. Two calls within the
		// same second return the same id.
		return (-1) * ((System.currentTimeMillis() / 1000) - 1344519853);
	}

	/**
	 * Reads the send state of the current message and reacts to it. Returns false without side
	 * effects when the stored state belongs to another message, and true once the result has been
	 * handled.
	 */
	protected final boolean handleSendResult() {
		// messages are only identified by their originKey when they are being sent
		FetchState state = FetchState.queryFromResolver(context.getContentResolver(), getMessageUri());

		// Don't do anything with this result in response to some other message
		if (state.originKey != messageId) {
			return false;
		}

		showProgress(false, null);

		if (state.state == 2) {
			Toast.makeText(context, R.string.sam_compose_sending_success, Toast.LENGTH_LONG).show();
			AppHelper.refreshSession(activity);

			listener.onSendSucceeded();
			// reset() runs after onSendSucceeded, so the listener can still read
			// getAttachedPhoto() and the sender's state.
			reset();
		} else {
			// The server's first message is preferred. An empty messages array falls back to the
			// generic error string.
			String errorMessage = state.messages.length > 0 ? state.messages[0] : context.getString(R.string.sam_compose_sending_error);
			// This is an exact text match, so any other wording skips the subscription screen.
			if(errorMessage.equals("You've exceeded the number of messages you can send per day!")){

				Session session = Session.getInstance();
				if(!session.isPremium()){

					Intent subIntent = new Intent(activity, CarouselSubscriptionActivity.class);

					activity.startActivity(subIntent);
					// Only the non-premium limit case clears state here. Other failures keep
					// messageId and the attached photo, so refreshSendStatus still finds the
					// message.
					reset();
				}
			}
			listener.onSendFailed();
			unregisterObserver();
		} 

		return true;
	}

	/**
	 * Returns the sender to its no-pending-send state. The next getMessageUri builds a Uri from
	 * the new id.
	 */
	private void reset() {
		unregisterObserver();
		messageObserver = null;
		messageId = 0;
		messageUri = null;
		attachedPhoto = null;
	}

	/**
	 * Dismisses the photo chooser and sets the attached photo, if one is given.
	 *
	 * @param imageInfo The photo to attach to the message, or {@code null} to keep the current one.
	 */
	public final void setAttachedPhoto(ImageHelper.ImageInfo imageInfo) {
		// The chooser is dismissed even when no photo was chosen, and a null photo keeps the
		// current one.
		showPhotoChooser(false);

		if (imageInfo != null) {
			attachedPhoto = imageInfo;
		}
	}

	/**
	 * Returns {@code true} if the current user can send messages to the selected recipient:
	 * premium users and female users always can, everyone else only when the like with the
	 * recipient is mutual.
	 *
	 * @param username           The logged in user.
	 * @param interlocutor       The person to whom we're sending the message.
	 * @param context            An android Context.
	 * @return {@code true} if the user can send the message.
	 */
	public static boolean canMessage(String username, String interlocutor, Context context) {

		Profile profile;
		Session session = Session.getInstance();
		if (session.isPremium()) {
			return true;
		}
		
		// Only non-premium users reach this load. It is null while the own profile is not cached
		// (after a login, or a day later); the load then fetches it and the like decides.
		profile = ProfileStore.loadProfile(context, username, true, true);
		boolean canMessage = false;
		// 2 denotes a female user
		if(profile != null && profile.getGender() == 2){
			return true;
		}
		
		UserLikes dataHub = DataHub.copyLikes();
		// getByUsername's result is dereferenced without a null check.
		canMessage = dataHub.getByUsername(interlocutor).mutualLike;
		return canMessage;
	}

	public final void unregisterObserver() {
		if (messageObserver != null) {
			context.getContentResolver().unregisterContentObserver(messageObserver);
			messageObserver = null;
		}
	}

	public final ImageHelper.ImageInfo getAttachedPhoto(){

		return attachedPhoto;
	}

	private void showProgress(boolean show, String recipient) {
		FragmentManager fm = activity.getSupportFragmentManager();

		// Remove existing progress dialogs right away (don't defer them)
		if (show) {
			ProgressDialogFragment oldDialog = (ProgressDialogFragment) fm.findFragmentByTag("sendProgress");
			if (oldDialog != null) {
				// commitAllowingStateLoss lets this run after onSaveInstanceState, for example
				// from an observer callback.
				fm.beginTransaction().remove(oldDialog).commitAllowingStateLoss();
			}

			String description = String.format(context.getString(R.string.sam_compose_sending_message), recipient);
			ProgressDialogFragment progressDialog = ProgressDialogFragment.newInstance(context.getString(R.string.sam_compose_sending_title), description, false);
			progressDialog.show(fm, "sendProgress");

		} else {
			ProgressDialogFragment progressDialogFrag = (ProgressDialogFragment) fm.findFragmentByTag("sendProgress");
			if (progressDialogFrag != null) {
				fm.beginTransaction().remove(progressDialogFrag).commitAllowingStateLoss();
			}
		}
	}

	/**
	 * The Uri is built lazily from messageId and cached. It stays null while messageId is 0.
	 */
	private Uri getMessageUri() {
		if (messageUri == null) {
			if (messageId != 0) {
				messageUri = MessagesConversationColumns.contentUri.buildUpon().appendPath(Long.toString(messageId)).build();
			}
		}
		return messageUri;
	}

	/**
	 * This watches the whole conversation table and its descendants, not only this message's Uri.
	 * Every conversation change therefore reaches handleSendResult, which ignores results whose
	 * originKey is not messageId.
	 */
	private void registerObserver() {
		messageObserver = new ContentObserver(new Handler()) {
			@Override
			public void onChange(boolean baseObserver, Uri uri) {
				// Notifications without a Uri, and those flagged msgLimitExceed, are ignored.
				if (uri != null && !uri.getBooleanQueryParameter("msgLimitExceed", false)) {
					if (handleSendResult()) {
						// This observer unregisters itself, but messageObserver still references
						// it until unregisterObserver or reset runs.
						context.getContentResolver().unregisterContentObserver(this);
					}
				}
			}
		};

		context.getContentResolver().registerContentObserver(MessagesConversationColumns.contentUri, true, messageObserver);
	}

	/**
	 * Inserts the outgoing row at contentUri/<id> under the generated negative _id. Only
	 * serializing an attached photo can throw IOException.
	 */
	private static void insertMessage(ContentResolver resolver, long messageId, int messageType, String interlocutor, String messageText, ImageHelper.ImageInfo attachedPhoto) throws IOException {

		Calendar c = Calendar.getInstance();
		// date_sent uses US Eastern time zone rules whatever the device zone is.
		c.setTimeZone(TimeZone.getTimeZone("EST5EDT"));
		ContentValues content = new ContentValues();
		content.put("subtype", messageType);
		content.put("_id", messageId);
		content.put("interlocutor", interlocutor);
		// A null body, as sent by winks, is stored as an empty string.
		content.put("body", messageText == null ? "" : messageText);
		if (attachedPhoto != null) {
			content.put("photo_data", ImageHelper.serializeImageInfo(attachedPhoto));
		}
		content.put("date_sent", Message.saveDateFormat.format(c.getTime()));
		content.put("gender", 1);
		content.put("status", 1);

		Uri messageUri = MessagesConversationColumns.contentUri;
		messageUri = messageUri.buildUpon().appendPath(Long.toString(messageId)).build();
		resolver.insert(messageUri, content);
	}
	
	/**
	 * Sends a wink to the given user and reports the outcome with toasts.
	 */
	public static void sendWink(final Context context, final Activity activity, final String interlocutor){

		try {
			final ContentResolver resolver = context.getContentResolver();
			long messageId = generateMessageId();
			Uri messageUri = MessagesConversationColumns.contentUri;
			messageUri = messageUri.buildUpon().appendPath(Long.toString(messageId)).build();
			final Uri uri = messageUri;
			final Context con = context;
			// This observer watches only this wink's Uri and unregisters itself once the state is
			// neither 0 nor 1.
			ContentObserver observer = new ContentObserver(new Handler()) {
				@Override
				public void onChange(boolean baseObserver) {
					FetchState state = FetchState.queryFromResolver(context.getContentResolver(), uri);
					// 0: not started, 1: still sending, 2: sent
					if (state.state != 0) {
						if(state.state != 1){
							resolver.unregisterContentObserver(this);
							if(state.state == 2){
								Toast.makeText(con, R.string.sam_compose_sending_success, Toast.LENGTH_LONG).show();
								AppHelper.refreshSession(activity);
							}else{
								int length = state.messages.length;
								if(length > 0 ){
									String errorMessage = state.messages[0];
									if(errorMessage.equals("You've exceeded the number of messages you can send per day!")){


										SAMApplication application = (SAMApplication) con.getApplicationContext();
										Tracker t = application.getTracker();
										
										t.send( new HitBuilders.EventBuilder()
											    .setCategory( "Android:Revenue" )   //Event Category
											    .setAction( "Exceeded Max Messages Per Day" )   //Event Action
											    .setLabel( Session.getInstance().isPremium() ? "Premium" : "Free User" )       //Event Label
											    .build() );

										Session session = Session.getInstance();
										// Premium and female users never get the subscription
										// screen; they see the error toast instead.
										boolean showSub = !session.isPremium() && !session.userIsFemale();


										// Since activity is declared as Activity, this is false
										// only when it is null.
										if(showSub && activity instanceof Activity){

											Intent subIntent = new Intent(activity, CarouselSubscriptionActivity.class);

											activity.startActivity(subIntent);
											// Returning here skips the error toast once the
											// subscription screen is opened.
											return;
										}
									}
									Toast.makeText(con, errorMessage, Toast.LENGTH_SHORT).show();
								}else{
									Toast.makeText(con, R.string.sam_compose_sending_error, Toast.LENGTH_LONG).show();
								}
							}
						}
					}
				}
			};

			// Registered before the insert so the notification from the insert is not missed.
			resolver.registerContentObserver(uri, true, observer);
			
			insertMessage(resolver, messageId, Message.MESSAGE_TYPE_WINK_PLAIN, interlocutor, null, null);
			
			SAMApplication application = (SAMApplication) context.getApplicationContext();
			Tracker t = application.getTracker();
			
			
			t.send( new HitBuilders.EventBuilder()
				    .setCategory( "Android:User Action" )   //Event Category
				    .setAction( "Attempting to Send a Wink" )   //Event Action
				    .setLabel( Session.getInstance().isPremium() ? "Premium" : "Free User" )       //Event Label
				    .build() );
			
			Toast.makeText(context, R.string.sam_compose_sending_title, Toast.LENGTH_SHORT).show();

		} catch (IOException e) {
			// A wink has no photo, so insertMessage cannot reach the call that throws IOException
			// here.
			AppLog.logWtf("SAM", "The impossible happened!", e);
			
			SAMApplication application = (SAMApplication) context.getApplicationContext();
			Tracker t = application.getTracker();
			
			
			t.send( new HitBuilders.EventBuilder()
				    .setCategory( "Android:Error" )   //Event Category
				    .setAction( "IO Exception while Attempting to Send a Wink" )   //Event Action
				    .setLabel( Session.getInstance().isPremium() ? "Premium" : "Free User" )       //Event Label
				    .build() );
			
		}
	}
}
