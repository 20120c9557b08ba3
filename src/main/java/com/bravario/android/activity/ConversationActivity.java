/*
 * Hosts a chat with one interlocutor. A ConversationFragment shows the messages, while the
 * activity owns the input row and a MessageSender that sends text and an attached photo.
 * restoreState builds the sender and the fragment from intent extras on first creation or a new
 * intent, and from the saved bundle after recreation; onSaveInstanceState fills that bundle under
 * the same keys. The sender's SendListener callbacks re-enable the inputs and report analytics
 * events. onResume after a restore or pause asks the sender for its status, so a send still in
 * progress keeps the inputs locked.
 */
package com.bravario.android.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.google.android.gms.analytics.HitBuilders;
import com.bravario.android.R;
import com.bravario.android.SAMApplication;
import com.bravario.android.component.BaseActivity;
import com.bravario.android.data.model.Session;
import com.bravario.android.fragments.ConversationFragment;
import com.bravario.android.util.ImageHelper.ImageInfo;
import com.bravario.android.util.MessageSender;
import com.bravario.android.util.MessageSender.SendListener;

public class ConversationActivity extends BaseActivity implements SendListener {

	protected String			interlocutor;
	protected ProgressBar		progressBar;
	protected EditText			messageInput;
	protected Button			sendButton;
	protected ImageButton		attachButton;
	protected MessageSender		messageUtil;

	protected ConversationFragment	conversationFragment;

	/**
	 * True only when onCreate got a saved bundle; the first onResume after that restores the
	 * attachment thumbnail and clears it.
	 */
	boolean							restored	= false;

	boolean							fromNotif	= false;

	/**
	 * Set in onPause and not cleared in this class, so every resume after the first pause
	 * refreshes the send status.
	 */
	boolean							paused		= false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		finishIfNotLoggedIn = true;
		setContentView(R.layout.sam_conv_activity);
		progressBar = (ProgressBar) findViewById(R.id.sam_loading_progress);
		messageInput = (EditText) findViewById(R.id.sam_message_input);
		attachButton = (ImageButton) findViewById(R.id.attach_img_button);
		sendButton = (Button) findViewById(R.id.send_button);

		if (savedInstanceState == null) {
			// On first launch interlocutor, fromNotif and message come from the launching intent's
			// extras.
			restoreState(getIntent().getExtras(), false);
		} else {
			restored = true;
			restoreState(savedInstanceState, true);
		}
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		restoreState(intent.getExtras(), false);
	}

	@Override
	public void onResume() {
		super.onResume();
		if (restored || paused) {
			if (restored) {
				ImageInfo img = messageUtil.getAttachedPhoto();
				if (img != null) {
					Bitmap bmp = img.getBitmap();
					if (bmp != null) {
						attachButton.setImageBitmap(bmp);
					}
				}
			}
			restored = false;
			// A status of 1 disables the inputs; other values leave them as they are.
			int status = messageUtil.refreshSendStatus();
			if (status == 1) {
				setInputsEnabled(false);
			}
		} else {
			if (fromNotif) {
				fromNotif = false;
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		paused = true;
		// The sender's observer is dropped on every pause; onResume then calls refreshSendStatus
		// because paused is set.
		messageUtil.unregisterObserver();
	}

	@SuppressWarnings("unused")
	public void onAddPhotoClicked(View view) {
		messageUtil.showPhotoChooser(true);
	}

	@Override
	public final void onSendSucceeded() {
		// Resets the attach button to the camera icon and clears the text, since the sent message
		// and photo are no longer pending.
		attachButton.setImageResource(R.drawable.sam_button_camera);
		messageInput.setText("");
		setInputsEnabled(true);

		SAMApplication application = (SAMApplication) this.getApplication();
		application.getTracker().send(new HitBuilders.EventBuilder().setCategory("Android:User Action").setAction("Message Sent")
		.setLabel(Session.getInstance().isPremium() ? "Premium" : "Free User").build());
	}

	@Override
	public final void onSendFailed() {
		setInputsEnabled(true);
		// The null check covers a callback arriving before restoreState has created the fragment.
		if (conversationFragment != null) {
			conversationFragment.reloadMessages();
		}

		SAMApplication application = (SAMApplication) this.getApplication();
		application.getTracker().send(new HitBuilders.EventBuilder().setCategory("Android:User Action").setAction("Message Send Failed")
		.setLabel(Session.getInstance().isPremium() ? "Premium" : "Free User").build());
	}

	@SuppressWarnings("unused")
	public void onSendClicked(View view) {
		String text = messageInput.getText().toString();
		// Inputs lock only when the sender accepts the message; the analytics event below is sent
		// either way.
		if (messageUtil.sendMessage(text)) {
			setInputsEnabled(false);
		}

		SAMApplication application = (SAMApplication) this.getApplication();
		application.getTracker().send(new HitBuilders.EventBuilder().setCategory("Android:User Action").setAction("Send Message Button Clicked")
		.setLabel(Session.getInstance().isPremium() ? "Premium" : "Free User").build());
	}

	private void setInputsEnabled(boolean enabled) {
		messageInput.setEnabled(enabled);
		sendButton.setEnabled(enabled);
		attachButton.setClickable(enabled);
	}

	@Override
	public final void onPhotoResult(ImageInfo video) {
		// The attachment is passed on even when null; the button thumbnail changes only when a
		// bitmap is present.
		messageUtil.setAttachedPhoto(video);
		if (video != null && video.getBitmap() != null) {
			attachButton.setImageBitmap(video.getBitmap());
		}

		SAMApplication application = (SAMApplication) this.getApplication();
		application.getTracker().send(new HitBuilders.EventBuilder().setCategory("Android:User Action").setAction("Photo Attached to Message")
		.setLabel(Session.getInstance().isPremium() ? "Premium" : "Free User").build());
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putString("interlocutor", interlocutor);
		savedInstanceState.putString("message", messageInput.getText().toString());
		// Sender state is nested under messageUtil so that restoreState can rebuild the sender
		// from it instead of from the interlocutor alone.
		savedInstanceState.putBundle("messageUtil", messageUtil.saveState());
	}

	private void restoreState(Bundle bundle, boolean isRestoring) {
		interlocutor = bundle.getString("interlocutor");
		fromNotif = bundle.getBoolean("fromNotif", false);
		// getString gives null for a missing key, for example on a first launch without a message
		// extra, and setText then shows an empty field.
		messageInput.setText(bundle.getString("message"));
		if (isRestoring) {
			messageUtil = new MessageSender(this, this, bundle.getBundle("messageUtil"));
		} else {
			messageUtil = new MessageSender(this, this, interlocutor);
		}

		FragmentManager fm = getSupportFragmentManager();
		// Each call replaces any previous fragment, including calls from onNewIntent, and gives
		// the new one the same bundle as its arguments under the tag convoFrag plus the
		// interlocutor.
		conversationFragment = new ConversationFragment();
		conversationFragment.setArguments(bundle);
		fm.beginTransaction().replace(R.id.sam_conv_activity_root, conversationFragment, "convoFrag" + interlocutor)
		.commit();

		ActionBar ab = getSupportActionBar();
		// The title follows the interlocutor, so a new intent retitles the screen.
		ab.show();
		ab.setTitle(interlocutor);
	}

}
