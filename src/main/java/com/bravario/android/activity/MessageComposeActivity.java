package com.bravario.android.activity;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.bravario.android.R;
import com.bravario.android.SAMApplication;
import com.bravario.android.component.BaseActivity;
import com.bravario.android.data.model.SentMessage;
import com.bravario.android.data.model.WinkMessage;
import com.bravario.android.data.provider.QueryResults;
import com.bravario.android.data.provider.QueryService;
import com.bravario.android.data.provider.SamContent;
import com.bravario.android.fragments.dialog.PhotoChooserDialogFragment;
import com.bravario.android.fragments.dialog.ProgressDialogFragment;
import com.bravario.android.util.AppUtil;
import com.bravario.android.util.ImageUtil;
import com.bravario.android.util.Log;

import java.io.IOException;

/**
 * The activity that handles creation and sending of a new message, and the add
 * photo dialog.
 */
public class MessageComposeActivity extends BaseActivity implements PhotoChooserDialogFragment.photoReceiver {
	
	private static final String TAG = "SAM" + MessageComposeActivity.class.getSimpleName();
	
	/**
	 * The following constants are bound to the indices in the R.array.sam_compose_type
	 * array
	 */
	public static final int MESSAGE_TYPE_NORMAL = 0;
	/**
	 * Spinner positions 1 to 5 are winks, and onChangeType passes position minus 1 as the wink
	 * type, e.g. WINK_GPS (2) becomes wink type 1.
	 */
	public static final int MESSAGE_TYPE_WINK_ONLY = 1;
	public static final int MESSAGE_TYPE_WINK_GPS = 2;
	public static final int MESSAGE_TYPE_WINK_DRINK = 3;
	public static final int MESSAGE_TYPE_WINK_DINNER = 4;
	public static final int MESSAGE_TYPE_WINK_DANCE = 5;
	
	/**
	 * Intent extras
	 */
	public static final String BUNDLE_EXTRA_MESSAGE_TYPE = "messageType";
	public static final String BUNDLE_EXTRA_SEND_TO = "recipient";
	public static final String BUNDLE_EXTRA_ORIGINAL_TEXT = "originalText";
	public static final String BUNDLE_EXTRA_MESSAGE_ID = "messageId";
	
	protected static final String BUNDLE_EXTRA_MESSAGE_TEXT = "messageText";
	/** If the user had selected a photo before pausing, we'll need this to restore */
	protected static final String BUNDLE_EXTRA_PHOTO_URI = "photoUri";
	
	protected Spinner type;
	protected EditText recipient;
	protected TextView winkBody;
	protected EditText body;
	protected TextView originalTextLabel;
	protected TextView originalText;
	protected ImageView photo;
	protected MenuItem addPhoto;
	
	/**
	 * autoSend is set only when the intent supplies a wink type and a recipient, and it makes a
	 * failed send close the screen.
	 */
	protected boolean autoSend = false;
	protected boolean restoring = false;
	/**
	 * This becomes true after the first onPause, so the intent is read only on the first onResume
	 * of this instance.
	 */
	protected boolean resuming = false;
	
	protected long messageId;
	protected Uri messageUri;
	protected ImageUtil.BitmapMetadata attachmentMetadata;
	
	protected ContentObserver sendObserver;

	@Override
	protected void onCreate(Bundle savedState) {
		super.onCreate(savedState);		

		// The views must be bound first, because the restore below writes into them.
		onPrepareView();
		//Is there anything to restore?
		if(savedState != null && !savedState.isEmpty()) {
			restoring = true;
			
			// An ID of 0 means no send has been started yet.
			messageId = savedState.getLong(BUNDLE_EXTRA_MESSAGE_ID, 0);

			type.setSelection(savedState.getInt(BUNDLE_EXTRA_MESSAGE_TYPE, type.getSelectedItemPosition()));
			body.setText(savedState.getString(BUNDLE_EXTRA_MESSAGE_TEXT));
			recipient.setText(savedState.getString(BUNDLE_EXTRA_SEND_TO));

			if(savedState.containsKey(BUNDLE_EXTRA_PHOTO_URI)) {
				attachmentMetadata = ImageUtil.getBitmapMetadata(
					(Uri)savedState.getParcelable(BUNDLE_EXTRA_PHOTO_URI),
					getContentResolver(),
					null);
			}
		}
	}
	
	protected void onPrepareView() {
		setContentView(R.layout.sam_messages_compose_view);
		
		recipient = (EditText)findViewById(R.id.sam_compose_recipient);
		type = (Spinner)findViewById(R.id.sam_compose_type);
		winkBody = (TextView)findViewById(R.id.sam_compose_wink);
		body = (EditText)findViewById(R.id.sam_compose_body);
		originalTextLabel = (TextView)findViewById(R.id.sam_compose_label_original_text);
		originalText = (TextView)findViewById(R.id.sam_compose_original_text);		
		photo = (ImageView)findViewById(R.id.sam_compose_photo);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// The observer is dropped while paused and registered again in onResume if the send is
		// still in progress.
		if(sendObserver != null) {
			getContentResolver().unregisterContentObserver(sendObserver);
		}
		resuming = true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		getSupportActionBar().setTitle(R.string.sam_compose_title);
		
		if(!resuming) {
			//Fetch the message type, if any
			Intent intent = getIntent();
			// A restored ID takes precedence over the one in the intent.
			if(!restoring) {
				messageId = intent.getLongExtra(BUNDLE_EXTRA_MESSAGE_ID, 0);
			}
			if(intent.hasExtra(BUNDLE_EXTRA_ORIGINAL_TEXT)) {
				originalText.setText(intent.getStringExtra(BUNDLE_EXTRA_ORIGINAL_TEXT));
				originalTextLabel.setVisibility(View.VISIBLE);
				originalText.setVisibility(View.VISIBLE);
			}
		
			// Pre-fill the recipient field if necessary
			if (intent.hasExtra(BUNDLE_EXTRA_SEND_TO)) {
				// A restored recipient takes precedence over the one in the intent.
				if(!restoring) {
					recipient.setText(intent.getStringExtra(BUNDLE_EXTRA_SEND_TO));
				}			
				body.requestFocus();
			}
			
			final int messageType = intent.getIntExtra(BUNDLE_EXTRA_MESSAGE_TYPE, MESSAGE_TYPE_NORMAL);		
			
			type.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
	
				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					onChangeType(view);			
				}
	
				@Override
				public void onNothingSelected(AdapterView<?> parent) {
					Log.wtf(TAG, "The impossible happened!");		
				}
				
			});
			
			// Create an ArrayAdapter using the string array and a default spinner
			// layout
			ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
					R.array.sam_compose_type, android.R.layout.simple_spinner_item);
			// Specify the layout to use when the list of choices appears
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			// The restored selection is read before the adapter resets it
			final int restoredType = type.getSelectedItemPosition();
			// Apply the adapter to the spinner
			type.setAdapter(adapter);
			
			// The selection is set after the adapter so the position maps to an entry of
			// R.array.sam_compose_type.
			type.setSelection(restoring ? restoredType : messageType);
			
			// If we have the necessary data, should we just send the message instantly?
			if (!restoring && messageType > 0 && !TextUtils.isEmpty(recipient.getText().toString())) {
				autoSend = true;
				onSend();
			}
		}
		
		if (resuming || restoring) {
			//Display the previously-selected photo thumbnail
			if (attachmentMetadata != null) {
				if (addPhoto != null) {
					addPhoto.setTitle(R.string.sam_compose_action_replace_photo);
				}
				photo.setVisibility(View.VISIBLE);
				photo.setImageBitmap(attachmentMetadata.getThumbnail());
			}
			
			// A non-zero ID means a send was started earlier, so its stored status decides what
			// happens next.
			if(messageId != 0) {
				//Is there a message sending in the background?
				final QueryResults qr = QueryResults.getQueryResults(getContentResolver(), getMessageUri());
				
				// A result of 1 means the send is in progress and 0 leaves the screen as it is;
				// any other value ends the send.
				if(qr.result == 1) {
					//The send is still in progress, so register the observer
					//and show the progress dialog again
					registerMessageChangeObserver();
					showProgressDialog(true, recipient.getText().toString());
				} else if (qr.result != 0) {
					//Otherwise the send is done:
					//send result to user and finish this activity
					onSendStatusChanged();
				}
			}
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		//Create the action bar menu and keep reference to the add photo menu item for hiding/showing
		getSupportMenuInflater().inflate(R.menu.sam_message_compose_action_bar, menu);
		addPhoto = menu.findItem(R.id.sam_message_compose_action_add_photo);
		// Position 0 is MESSAGE_TYPE_NORMAL, the only type that can carry a photo.
		if(type.getSelectedItemPosition() != 0) {
			//Only show the add photo button for normal messages
			addPhoto.setVisible(false);
		} else if (attachmentMetadata != null) {
			//Adjust the title text if we already have a picture
			addPhoto.setTitle(R.string.sam_compose_action_replace_photo);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)	{
		boolean handled = true;
		super.onOptionsItemSelected(item);
		switch(item.getItemId()) {
		case R.id.sam_message_compose_action_send:
			onSend();
			break;
		case R.id.sam_message_compose_action_add_photo:
			showImageDialog(true);
			handled = false;
			break;
		default:
			handled = false;
		}
		return handled;
	}
	
	@Override
	public void onPhotoResult(int dialogId, ImageUtil.BitmapMetadata imageData) {
		showImageDialog(false);
		// A null result keeps any earlier attachment, and the dialog is removed either way.
		if(imageData != null) {
			attachmentMetadata = imageData;
		}
	}

	@Override
	public void onChoiceCancel(int dialogId) {
		//Do nothing
	}	
	
	public void onChangeType(View view) {
		if (type.getSelectedItemPosition() == MESSAGE_TYPE_NORMAL) {
			winkBody.setVisibility(View.GONE);
			body.setVisibility(View.VISIBLE);
			if(!TextUtils.isEmpty(originalText.getText())) {
				originalText.setVisibility(View.VISIBLE);
				originalTextLabel.setVisibility(View.VISIBLE);
			}
			if(attachmentMetadata != null) {
				photo.setVisibility(View.VISIBLE);
			}
			
			if (addPhoto != null) {
				addPhoto.setVisible(true);
			}
		} else {
			winkBody.setVisibility(View.VISIBLE);
			body.setVisibility(View.GONE);
			originalText.setVisibility(View.GONE);
			originalTextLabel.setVisibility(View.GONE);
			photo.setVisibility(View.GONE);
			
			if (addPhoto != null) {
				addPhoto.setVisible(false);
			}
			
			//Auto-adjust the wink type
			WinkMessage msg = new WinkMessage();
			msg.setSender(((SAMApplication)getApplication()).getUsername());
			// Spinner positions are offset by one from wink types, because position 0 is the
			// normal message.
			msg.setWinkType(type.getSelectedItemPosition()-1);
			winkBody.setText(msg.getWinkBody(this));
		}
	}
	
	@Override
	protected void onSaveInstanceState (Bundle outState) {
		super.onSaveInstanceState(outState);
		// These keys mirror the ones read back in onCreate; the photo is saved as its Uri so the
		// thumbnail can be rebuilt from it.
		outState.putLong(BUNDLE_EXTRA_MESSAGE_ID, messageId);
		outState.putInt(BUNDLE_EXTRA_MESSAGE_TYPE, type.getSelectedItemPosition());
		outState.putString(BUNDLE_EXTRA_MESSAGE_TEXT, body.getText().toString());
		outState.putString(BUNDLE_EXTRA_SEND_TO, recipient.getText().toString());
		
		//Save the photo Uri which we can use to recreate the thumbnail on restore
		if(attachmentMetadata != null) {
			outState.putParcelable(BUNDLE_EXTRA_PHOTO_URI, attachmentMetadata.getSourceURI());
		}		
	}
	
	/**
	 * Action Bar send Button click handler. Will validate fields and
	 * send the message.
	 */
	public void onSend() {
		boolean isValid = true;
		int messageType = type.getSelectedItemPosition();
		// Both fields are trimmed, so input of only whitespace counts as empty.
		String sendTo = recipient.getText().toString().trim();
		String messageBody = body.getText().toString().trim();
		
		if (TextUtils.isEmpty(sendTo)) {
			Toast.makeText(this, R.string.sam_compose_no_recipient_message, Toast.LENGTH_SHORT).show();
			isValid = false;
		}
		if (messageType == MESSAGE_TYPE_NORMAL && TextUtils.isEmpty(messageBody)) {
			Toast.makeText(this, R.string.sam_compose_no_body_message, Toast.LENGTH_SHORT).show();
			isValid = false;
		}
		
		// Without a data connection nothing is sent and messageId is left unchanged.
		if(!QueryService.haveDataConnection(this)) {
			Toast.makeText(this, R.string.sam_action_requires_data, Toast.LENGTH_SHORT).show();
		} else if (isValid) {
			//Generate and cache an ID for the newly-created sent message
			if(messageId == 0) {
				messageId = SentMessage.generateId();
			}
			
			try {
				// The observer is registered before the send starts so that a quick status change
				// is not missed.
				registerMessageChangeObserver();
				
				// Show the popup and kick off the send request to the service
				showProgressDialog(true, sendTo);
				SentMessage.sendMessage(
					getContentResolver(),
					messageId,
					messageType,
					sendTo,
					messageType == MESSAGE_TYPE_NORMAL ? messageBody : winkBody.getText().toString(),
					attachmentMetadata);				
			} catch (IOException e) {
				Log.e(TAG, "Can't serialize thumbnail!", e);
				getContentResolver().unregisterContentObserver(sendObserver);
				showProgressDialog(false, null);
				Toast.makeText(this, R.string.sam_internal_error, Toast.LENGTH_SHORT).show();
				EasyTracker.getInstance().setContext(this);
				EasyTracker.getTracker().sendException(Thread.currentThread().getName(), e, false);
			}	
		}
	}
	
	protected void onSendStatusChanged() {
		// The progress dialog is dismissed before the result is read and reported.
		showProgressDialog(false, null);
				
		//Handle the query result
		final QueryResults qr = QueryResults.getQueryResults(getContentResolver(), getMessageUri());
		// A result of 2 means the send succeeded; anything else is reported as an error.
		if (qr.result == 2) {
			Toast.makeText(this, getString(R.string.sam_compose_sending_success), 
					Toast.LENGTH_LONG).show();
			AppUtil.showDelayedRateNagIfApplicable(this);
			finish();
		} else {
			//Report error to user, showing only the first message if there is one
			Toast.makeText(this, qr.messages.length > 0 ? qr.messages[0] :
				getString(R.string.sam_compose_sending_error), Toast.LENGTH_LONG).show();
			//If it was just an auto-send operation, don't make the user stare at a screen
			if(autoSend) {
				finish();
			}
		}
	}
	
	protected Uri getMessageUri() {
		// The Uri is built once and then cached; while messageId is 0 this returns null.
		if(messageUri == null && messageId != 0) {
			messageUri = SamContent.SentMessageDao.CONTENT_URI.buildUpon().appendPath(Long.toString(messageId)).build();
		}	
		
		return messageUri;
	}
	
	/**
	 * The observer unregisters itself once the send is no longer in progress. Because it watches
	 * the whole sent-messages Uri with descendants, a change to any sent message triggers it.
	 */
	protected void registerMessageChangeObserver() {
		//Register an observer on the sent messages Uri
		sendObserver = new ContentObserver(new Handler()) {
			
			@Override
			public void onChange(boolean selfChange) {
				final QueryResults qr = QueryResults.getQueryResults(getContentResolver(), getMessageUri());
				//The send is still in progress, so keep waiting
				if (qr.result == 1 || qr.result == 0) {
					return;
				}
				onSendStatusChanged();
				
				//Remove this observer
				getContentResolver().unregisterContentObserver(this);
			}
		};
		
		final ContentResolver resolver = getContentResolver();
		//Also notified for changes on descendant URIs
		resolver.registerContentObserver(SamContent.SentMessageDao.CONTENT_URI, true, sendObserver);
	}
	
	/**
	 * Shows/hides the dialog for choosing a photo source
	 * @param show true to show the dialog, false to remove it
	 */
	protected void showImageDialog(boolean show) {
		final FragmentManager fm = getSupportFragmentManager();
		if(show) {
			PhotoChooserDialogFragment cdf = PhotoChooserDialogFragment.newInstance(0,
					   this, R.string.sam_profile_choose_photo_source);
			// commitAllowingStateLoss is used on removal because onPhotoResult may arrive after
			// the state has been saved.
			fm.beginTransaction().add(cdf, "imageChoice").commit();
		} else {
			PhotoChooserDialogFragment cdf = (PhotoChooserDialogFragment)fm.findFragmentByTag("imageChoice");
			if(cdf != null) {
				fm.beginTransaction().remove(cdf).commitAllowingStateLoss();
			}
		}
	}
	
	private void showProgressDialog(boolean show, String nameToShow) {
		final FragmentManager fm = getSupportFragmentManager();
		if (show) {
			//Create a new message/progress dialog
			ProgressDialogFragment dialog = (ProgressDialogFragment) fm.findFragmentByTag("progress");
			// Any existing progress dialog is removed first so that only one "progress" fragment
			// is ever shown.
			if (dialog != null) {
				fm.beginTransaction().remove(dialog).commitAllowingStateLoss();
			}

			// The nameToShow value is substituted into the sam_compose_sending_message format.
			final String dialogText = String.format(getString(R.string.sam_compose_sending_message), nameToShow);
			ProgressDialogFragment.newInstance(getString(R.string.sam_compose_sending_title), dialogText, false)
				.show(fm, "progress");
		} else {
			//Clear the existing message/progress dialog, if any
			ProgressDialogFragment dialog = (ProgressDialogFragment) fm.findFragmentByTag("progress");
			if (dialog != null) {
				fm.beginTransaction().remove(dialog).commitAllowingStateLoss();
			}
		}
	}

}
