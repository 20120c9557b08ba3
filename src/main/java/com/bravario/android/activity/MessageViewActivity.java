package com.bravario.android.activity;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.bravario.android.R;
import com.bravario.android.SAMApplication;
import com.bravario.android.component.BaseActivity;
import com.bravario.android.data.model.AlertMessage;
import com.bravario.android.data.model.Message;
import com.bravario.android.data.model.PhotoMetadata;
import com.bravario.android.data.model.Profile;
import com.bravario.android.data.model.ReceivedMessage;
import com.bravario.android.data.model.SentMessage;
import com.bravario.android.data.model.WinkMessage;
import com.bravario.android.data.provider.ProviderHelper;
import com.bravario.android.data.provider.QueryResults;
import com.bravario.android.data.provider.SamContent;
import com.bravario.android.data.provider.WebImageLoader;
import com.bravario.android.factory.MessageFactory;
import com.bravario.android.factory.ProfileFactory;
import com.bravario.android.util.ImageUtil;
import com.bravario.android.util.Log;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Activity that lets the user view a single message.
 *
 */
public class MessageViewActivity extends BaseActivity {
  
  /**
   * Types 1 and 3 are the received-message and wink cases; the casts in handleMessageDisplay
   * depend on this mapping.
   */
  private static final String TAG = "SAM" + MessageViewActivity.class.getSimpleName();
  
  public static final String BUNDLE_MESSAGE_ID = "msgId";
  public static final String BUNDLE_MESSAGE_TYPE = "msgType";
  public static final String NOTIFICATION_MESSAGE = "notificationMsg";
  
  protected long msgId;
  protected int msgType;
  protected String correspondentUsername;  
  protected String username;  
  private boolean isNotificationMsg;
  
  ///// UI STUFF =================================================================================
  protected Point screenSize;
  protected ViewGroup profileContainer;
  protected TextView profileMessage;
  protected ProgressBar profileProgress;
  protected TextView messageLoadingMessage;
  
  protected TextView messageDate;
  protected TextView messageBody;
  protected ImageView messagePhoto;
  
  ///// ALL DATA =================================================================================
  WebImageLoader imageLoader;
  
  ///// OBSERVERS  =================================================================================
  
  /** Listens for a profile;  used for profiles that aren't in the cache already */
  protected ContentObserver contentObserver;
  protected ContentObserver messageObserver;
  
  /// ========================================================================== ACTIVITY METHODS
  
  /**
   * Initializes this activity and handles a brand-new intent that was just received.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    screenSize = ImageUtil.getScreenDimensions(this);
    
    Intent intent = getIntent();
    // Without both extras there is no message to look up, so the activity closes. The else branch
    // keeps setup from running after finish().
    if (intent == null || !intent.hasExtra(BUNDLE_MESSAGE_ID) || !intent.hasExtra(BUNDLE_MESSAGE_TYPE)) {
      Log.e(TAG, "Didn't get a message Id or type!");
      finish();
    }
    else {
      // the username for this session of the app
      username = ((SAMApplication) getApplication()).getUsername();  
      imageLoader = WebImageLoader.getInstance(this);
      handleIntent(intent);
      // Passing true lets a message that is not stored yet trigger one refresh before giving up.
      handleMessageDisplay(true);
    }
    
  }
  
  /**
   * Unregisters any observers still waiting for a refresh or a profile download.
   */
  @Override
  public void onDestroy() {
    if (messageObserver != null) {
      getContentResolver().unregisterContentObserver(messageObserver);
      messageObserver = null;
    }
    if (contentObserver != null) {
      getContentResolver().unregisterContentObserver(contentObserver);
      contentObserver = null;
    }
    super.onDestroy();
  }
  
  /**
   * Creates the options menu.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getSupportMenuInflater().inflate(R.menu.sam_message_view_action_bar,  menu);
    
    return true;
  }
  
  /**
   * Handles Action Bar taps.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean success = false;
    super.onOptionsItemSelected(item);
    int winkType = -1;
    
    switch (item.getItemId()) {
      
      // send a message to that user.
      case R.id.sam_message_view_menu_send_message:
        Intent intent = new Intent(this, MessageComposeActivity.class); 
        // The current body goes to the compose screen as the original text.
        intent.putExtra("originalText", messageBody.getText().toString());
        intent.putExtra("recipient", correspondentUsername);
        startActivity(intent);
        success = true;
        break;
        
        // wink responses
      case R.id.sam_message_view_menu_send_wink:
        // These cases fall through on purpose. Each case keeps a type already set above it, so
        // send_wink gives 1, gps 2, drink 3, dinner 4 and dance 5, and all of them reach the
        // single send call.
        winkType = 1;
      case R.id.sam_message_view_menu_send_wink_gps:
        winkType = (winkType != -1 ? winkType : 2);
      case R.id.sam_message_view_menu_send_wink_drink:
         winkType = (winkType != -1 ? winkType : 3);
      case R.id.sam_message_view_menu_send_wink_dinner:
         winkType = (winkType != -1 ? winkType : 4);
      case R.id.sam_message_view_menu_send_wink_dance:
         winkType = (winkType != -1 ? winkType : 5);
        SentMessage.sendWinkThenToast(this, winkType, correspondentUsername);
        success = true;
        break;
    }        

    return success;
  }
  
  
  ///// LISTENERS ===================================================================================
  
  /**
   * Tapping the photo opens the profile to that user.
   * @param view
   */
  public void onPhotoClicked(View view) {
    onProfileClicked(view);
  }
  
  /**
   * Profile is tapped -- open that user's profile.
   * @param view
   */
  public void onProfileClicked(View view) {
    Intent intent = new Intent(this, ProfileActivity.class);
    intent.putExtra("profileName", correspondentUsername);
    startActivity(intent);
  }
  
  /// ========================================================================== DATA FUNCTIONS
  
  /**
   * Gets a profile for the viewer. Fetches a profile from the DATA network/db/mem.
   *
   * @param allowFetch true if the profile is allowed to be fetched from server
   * @return Profile or null if no such profile exists in the data store
   */
  protected Profile loadAndSetupProfile(boolean allowFetch) {
    // received messages and winks get the profile discreetly if it is hidden.
    Profile profile;
    // Types 1 and 3 are received messages and winks.
    if (msgType == 1 || msgType == 3) {
      profile = ProfileFactory.getDiscreetlyIfHidden(this, username, correspondentUsername, allowFetch, false);
    }
    else { // other messages have an evident profile-get
      profile = ProfileFactory.getEvidently(this, username, correspondentUsername, allowFetch, false);
    }
    PhotoMetadata[] photos = ProfileFactory.getPhotos(this, correspondentUsername);
    
    // now we have the profile, pull its data into UI elements.  If the profile doesn't 
    // exist, set some things so the user knows the status -- maybe we have to get it
    // from the internet.
    if (profile != null) {
      profileContainer.setVisibility(View.VISIBLE);
      ProfileActivity.updateHeaderUIElementsWithProfile(this, imageLoader, profileContainer, profile, photos);              
    }
    else if (!allowFetch) {
      // if the fetch failed, put something on the screen.
      Uri uri = ProviderHelper.createProfileUri(username, correspondentUsername, allowFetch, false, false);
      QueryResults qr = QueryResults.getQueryResults(getContentResolver(), uri);
      // Only the first status message is shown, wrapped in parentheses.
      if (qr.messages != null && qr.messages.length > 0) {
        profileMessage.setText("(" + qr.messages[0] + ")");
      }
    }
    
    return profile;
  }
  
  ///// INTENT FUNCTIONS ============================================================================
  
  /**
   * Reads the message id, message type and notification flag from the intent.
   * @param intent
   */
  protected void handleIntent(Intent intent) {
    // onCreate calls this only after checking that both extras exist, so these 0 defaults are not
    // reached from there.
    msgId = intent.getLongExtra(BUNDLE_MESSAGE_ID, 0);
    msgType = intent.getIntExtra(BUNDLE_MESSAGE_TYPE, 0);
    isNotificationMsg = intent.getBooleanExtra(NOTIFICATION_MESSAGE, false);
  }

  /**
   * Requests a refresh of the messages, then tries to display the message again once the refresh is done.
   */
  protected void handleMessageLoad() {
    // send up a refresh -- this will hopefully then let us see some new stuff.
    final Uri uri = ProviderHelper.createUri(SamContent.FakeDao.REFRESH_URI, 1);
    // The header is hidden and the loading text is shown while the refresh runs.
    profileProgress.setVisibility(View.VISIBLE);
    profileContainer.setVisibility(View.INVISIBLE);
    messageLoadingMessage.setVisibility(View.VISIBLE);
    
    // listen for the refresh results, which will prompt us to try loading the message
    // again without another refresh.
    messageObserver = new ContentObserver(new Handler()) {
      @Override
      public void onChange(boolean selfChange) {
        super.onChange(selfChange);
        getContentResolver().unregisterContentObserver(this);
        profileProgress.setVisibility(View.GONE);
        messageLoadingMessage.setVisibility(View.GONE);
        handleMessageDisplay(false);
        messageObserver = null;
      }
    };
    // The observer is registered before the query so that a change notified by the refresh cannot
    // be missed.
    getContentResolver().registerContentObserver(uri, true, messageObserver);
    // The query is issued only to start the refresh; the returned cursor is not read.
    Cursor cursor = getContentResolver().query(uri, null, null, null, null);
    if (cursor != null) {
      cursor.close();
    }
  }
  
  /**
   * Displays the message; if it isn't stored yet and loading is allowed, requests a refresh first.
   *
   */
  protected void handleMessageDisplay(boolean allowNotificationLoad) {
    // setupView calls setContentView, so each call rebuilds the layout and rebinds every view
    // field. A retry after a refresh starts from a fresh screen.
    setupView();
    
    // detail message (different subtypes of Message)
    ReceivedMessage rm = null;
    SentMessage sm = null;
    WinkMessage wm = null;
    AlertMessage am = null;
    
    // The type selects the Message subclass; the casts below rely on msgType matching what is
    // stored.
    Message msg = MessageFactory.get(this, msgId, msgType);
    if (msg == null) {
      if (allowNotificationLoad) {
        Log.i(TAG, "Message from notification isn't loaded; refreshing.");
        handleMessageLoad();
      }
      else { 
        Log.e(TAG, msgType + "Message doesn't exist: " + msgId);
        Toast.makeText(this, R.string.sam_message_view_vanished, Toast.LENGTH_LONG).show();
        finish();
      }
    }
    else {
      // The message is marked read as soon as it is found, before anything is shown.
      MessageFactory.markMessageRead(this, msg);
      
      // fill details before views because that way we can set the views
      switch (msgType) {
        case 1:
          rm = (ReceivedMessage) msg;
          break;
        case 2:
          sm = (SentMessage) msg;
          break;
        case 4:
          am = (AlertMessage) msg;
          break;
        case 3:
          wm = (WinkMessage) msg;
          break;
      }
      
      // put the sender/receiver in the top of the screen
      // set a few other items here -- correspondent (the other user)
      switch (msgType) {
        case 1:
          getSupportActionBar().setSubtitle(rm.getSender());
          correspondentUsername = rm.getSender();
          break;
        case 2:
          getSupportActionBar().setSubtitle(sm.getRecipient());
          correspondentUsername = sm.getRecipient();
          break;
        case 3:
          getSupportActionBar().setSubtitle(wm.getSender());
          correspondentUsername = wm.getSender();
          break;
      }
      
      // set the proper text on the screen.
      if (!TextUtils.isEmpty(correspondentUsername)) {
        // The admin account gets no profile header.
        if (correspondentUsername.equals("admin")) {
          profileContainer.setVisibility(View.GONE);
        }
        else {
          // now get the profile as well.
          Profile profile = loadAndSetupProfile(true);
          // The profile is not available yet. The observer reloads the header when the profile URI
          // changes.
          if (profile == null) {
            // have to get it from the network.  register this...
            registerProfileObserver();
            profileContainer.setVisibility(View.INVISIBLE);
            profileProgress.setVisibility(View.VISIBLE);
          }
        }
      }
      messageDate.setText(msg.getDateSentForDisplay(this));
      messageBody.setText(msg.getBody());
         
      // see if there's a message photo, and use that URL to try to load it from the cache.
      if (!TextUtils.isEmpty(msg.getMessagePhoto())) {
        messagePhoto.setVisibility(View.VISIBLE);
        try {
          // The image is bounded by the screen size and scaled to fit inside the view.
          imageLoader.fetchImageForImageView(messagePhoto, new URL(msg.getMessagePhoto()), screenSize.x, screenSize.y, ImageView.ScaleType.CENTER_INSIDE);
        }
        catch (MalformedURLException e) {
          Log.e(TAG, "Invalid URL: " + msg.getMessagePhoto(), e);
          EasyTracker.getInstance().setContext(this);
          EasyTracker.getTracker().sendException(Thread.currentThread().getName(), e, false);
        }
      }
    }
  }
  
  ///// PROFILE DOWNLOADS ============================================================================
  
  protected void registerProfileObserver() {
    // This observer fires once. It unregisters on the first change, then reloads without fetching
    // so that no second download starts.
    contentObserver = new ContentObserver(new Handler()) {
      public void onChange(boolean selfChange) {
        getContentResolver().unregisterContentObserver(this);
        loadAndSetupProfile(false);
        profileProgress.setVisibility(View.GONE);
      }
    };
    Uri uri = ProviderHelper.createProfileUri(username, correspondentUsername, true, false, false);
    ContentResolver cr = getContentResolver();
    // notifyForDescendants is true, so changes below this profile URI also trigger the observer.
    cr.registerContentObserver(uri, true, contentObserver);
  }
  
  ///// SETUP FUNCTIONS ==================================================================
  
  protected void setupView() {
    setContentView(R.layout.sam_message_view_layout);
    
    getSupportActionBar().setTitle(R.string.sam_message_view_title);
    
    profileContainer = (ViewGroup) findViewById(R.id.sam_profile_header);
    profileMessage = (TextView) findViewById(R.id.sam_message_profile_message);
    profileProgress = (ProgressBar) findViewById(R.id.sam_message_profile_load);
    messageLoadingMessage = (TextView) findViewById(R.id.sam_message_loading_message);
    
    messageDate = (TextView) findViewById(R.id.sam_message_view_date);
    messageBody = (TextView) findViewById(R.id.sam_message_view_text);
    messagePhoto = (ImageView) findViewById(R.id.sam_message_view_image);    
  }
  
  /**
   * If this activity was opened from a notification, then going "back" should go to the main activity.
   * Otherwise back behaves normally.
   */
  public void onBackPressed() {
    // A notification can open this screen with nothing behind it, so back goes to HomeActivity.
    // CLEAR_TOP reuses an existing HomeActivity and drops the activities above it.
    if (isNotificationMsg) {
      // if you hit back, we go back to the main.
      Intent intent = new Intent(this, HomeActivity.class);
      intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      startActivity(intent);
      finish();
    }
    else {
      super.onBackPressed();
    }
  }
}
