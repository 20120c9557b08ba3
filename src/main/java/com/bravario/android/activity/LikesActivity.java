/*
 * Shows three rows of liked profiles (those the user likes, those who like the user, and mutual
 * likes) as round thumbnails, and opens a detail fragment or an upgrade dialog when a row is
 * tapped. Loading runs in two phases. onCreate calls loadLikesData(true), which queries the
 * provider's mode URI, shows a loader and registers likesObserver and dataReceiver. A provider
 * change makes the observer call DataHub.refreshLikes, and the refresh broadcast makes the
 * receiver call loadLikesData(false), which fills the rows from DataHub.getLikes. The title text
 * doubles as screen state: like_likes means the summary is showing, and any other title means the
 * detail fragment is open.
 */
package com.bravario.android.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bravario.android.R;
import com.bravario.android.SAMApplication;
import com.bravario.android.component.BaseActivity;
import com.bravario.android.data.asynctask.DataHub;
import com.bravario.android.data.cache.UserLikes;
import com.bravario.android.data.model.Session;
import com.bravario.android.data.model.UserLike;
import com.bravario.android.data.provider.ProviderQuery;
import com.bravario.android.data.provider.QueryService;
import com.bravario.android.data.provider.SamContract;
import com.bravario.android.fragments.LikeFacesViewFragment;
import com.bravario.android.loader.RoundedBitmapProcessor;
import com.bravario.android.util.AppLog;
import com.bravario.android.util.ImageHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;

public class LikesActivity extends BaseActivity {
	public static final String loggingTag = "SAM" + LikesActivity.class.getSimpleName();
	/**
	 * Display options shared by every thumbnail on this screen, built once in the static block
	 * from the application's common builder plus a rounding displayer.
	 */
	protected static final DisplayImageOptions likeImageOptions;

	/**
	 * Initialize static members
	 */
	static {
		DisplayImageOptions.Builder builder = SAMApplication.createImageOptionsBuilder();
		builder.displayer(new RoundedBitmapProcessor());
		likeImageOptions = builder.build();
	}

	protected FragmentManager fragmentManager;
	protected ImageLoader imageLoader;
	/**
	 * Created in onCreate and registered only by the first loading phase; it is unregistered by
	 * its own callback, by the back handlers on the summary, or by onDestroy.
	 */
	protected ContentObserver likesObserver = null;
	protected TextView titleView;
	private RelativeLayout loaderLayout;
	private TextView loaderTitleView;
	private TextView loaderTextView;
	private TextView myLikesMessage;
	private TextView likesYouMessage;
	private TextView mutualLikeMessage;
	private ImageView searchImage;
	/**
	 * Holds the most recently created dialog; each new upgrade or about dialog replaces it, and
	 * the dismiss handlers below act on whichever one it holds.
	 */
	private Dialog dialog;
	/** 
	 * Receives the broadcast sent when the likes have been refreshed
	 * */
	protected BroadcastReceiver dataReceiver = new BroadcastReceiver() {
		@Override
		public final void onReceive(Context context, Intent intent) {
			// Unregistering first makes the receiver one-shot, so a later broadcast does not
			// rebuild the rows; loadLikesData(false) reads the likes DataHub now holds and does
			// not register the receiver again.
			DataHub.unregisterReceiver(dataReceiver);
			loadLikesData(false);
		}
	};
	/**
	 * Set by onContainerClicked and removed again by the back handlers; null until a row is first
	 * opened.
	 */
	public LikeFacesViewFragment likeFacesFragment = null;
	private LinearLayout summaryWrapper = null;

	/** 
	 * A fast click will be ignored
	 * */
	private long lastClickTime = 0;
	
	//list for faces
	public ArrayList<String> yourLikes = new ArrayList<String>();
	public ArrayList<String> likesYou = new ArrayList<String>();
	public ArrayList<String> mutualLikes = new ArrayList<String>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.finishIfNotLoggedIn = true;
		imageLoader = ImageLoader.getInstance();
		fragmentManager = getSupportFragmentManager();

		setContentView(R.layout.sam_likes_activity_layout);

		Toolbar bar = (Toolbar) this.findViewById(R.id.toolbar);
		setSupportActionBar(bar);
		assert getSupportActionBar() != null;
		getSupportActionBar().setDisplayShowTitleEnabled(false);

		titleView = (TextView) findViewById(R.id.sam_home_title);
		// The starting title is the value the back handlers read as "summary showing".
		titleView.setText(getResources().getString(R.string.like_likes));
		summaryWrapper = (LinearLayout) findViewById(R.id.likesSummaryWrapper);
		searchImage = (ImageView) findViewById(R.id.samSearchImg);
		myLikesMessage = (TextView) findViewById(R.id.likes_my_likes_msg);
		likesYouMessage = (TextView) findViewById(R.id.likes_likes_you_msg);
		mutualLikeMessage = (TextView) findViewById(R.id.likes_like_each_other_msg);

		loaderLayout = (RelativeLayout) findViewById(R.id.stateLoader);
		loaderTitleView = (TextView) loaderLayout.findViewById(R.id.txtLoaderTitle);
		loaderTextView = (TextView) loaderLayout.findViewById(R.id.txtLoaderText);

		// The observer loads nothing itself; it only asks DataHub to refresh. The rows are rebuilt
		// only by dataReceiver. Unregistering first makes it one-shot, since the refresh's own
		// query fetches again and notifies once more.
		likesObserver = new ContentObserver(new Handler()) {
			@Override
			public void onChange(boolean selfChange) {
				super.onChange(selfChange);
				getContentResolver().unregisterContentObserver(this);
				DataHub.refreshLikes();
			}
		};

		// Starts the first phase; the rows stay empty and the loader stays up until the refresh
		// broadcast arrives.
		loadLikesData(true);

	}

	/**
	 * Handles the screen's own back control the same way as onBackPressed. On the summary it stops
	 * observing and finishes; otherwise it closes the detail fragment and rebuilds the rows from
	 * the likes DataHub already holds.
	 */
	public void finishCurrentActivity(View view) {
		if(titleView.getText().toString().equals(getString(R.string.like_likes))) {
			if(likesObserver != null) {
				getContentResolver().unregisterContentObserver(likesObserver);
			}
			showLoader(false);
			finish();
		}
		else {
			titleView.setText(getResources().getString(R.string.like_likes));
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction.remove(likeFacesFragment);
			fragmentTransaction.commit();
			// The removal and the pop both undo the fragment that onContainerClicked added with
			// addToBackStack.
			fragmentManager.popBackStack();
			loadLikesData(false);
			summaryWrapper.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Clears a row before it is filled again, so reloading never stacks a second set of
	 * thumbnails; only ImageView children are removed, so the tagged "+N" label stays and is just
	 * hidden.
	 */
	private void resetContainer(int containerId) {
		LinearLayout container = (LinearLayout) findViewById(containerId);
		TextView moreView = (TextView) container.findViewWithTag("more");

		// remove the icons but not the moreView label
		int childCount = container.getChildCount();
		for(int c = 0; c < childCount; c++) {
			View view = container.getChildAt(c);
			// After a removal at c, the next child slides into slot c, so c and childCount step
			// back. For [photo, photo, label]: remove at 0, c goes to -1 then 0; remove at 0
			// again; then c=0 is the label and the loop ends with one child.
			if(view instanceof ImageView) {
				container.removeViewAt(c);
				c--;
				childCount--;
			}
		}
		moreView.setVisibility(View.GONE);
	}

	/**
	 * With true it starts a fetch and waits; with false it draws the rows from DataHub's current
	 * likes. Both first clear all three rows.
	 */
	protected final void loadLikesData(boolean phase1)
	{
		resetContainer(R.id.yourLikesContainer);
		resetContainer(R.id.likesYouContainer);
		resetContainer(R.id.likeEachOtherContainer);

		AppLog.logVerbose(loggingTag, "loadLikesData");

		Uri uri;
		if(phase1) {
			int mode = phase1 ? 1 : 2;
			uri = ProviderQuery.buildModeUri(SamContract.ListAllLikeColumns.contentUri, mode);
			DataHub.registerReceiver(dataReceiver, "com.bravario.LIKES_REFRESHED");

			// The cursor is closed unread; only the query call itself matters here.
			Cursor cursor = getContentResolver().query(uri, SamContract.ListAllLikeColumns.projection, null, null, null);
			if(cursor != null) {
				cursor.close();
			}
			// Wait for the provider to notify that the fetched likes are stored; the observer then
			// refreshes the likes from them, with or without a cache.
			// Registered with notifyForDescendants true, so changes under any child of the
			// mode URI also trigger the observer.
			getContentResolver().registerContentObserver(uri, true, likesObserver);

			// The loader stays up until loadLikesData(false) hides it or the screen finishes.
			showLoader(true);
		} else {
			// Reached from the receiver and the back handlers; each returned list replaces its
			// row's public username field.
			UserLikes userLikes = DataHub.getLikes();

			yourLikes = populateContainer(userLikes.getLikes(UserLike.LikeType.YOU_LIKE), 
					R.id.yourLikesContainer, R.string.like_you_not_liked_yet);
			likesYou = populateContainer(userLikes.getLikes(UserLike.LikeType.LIKES_YOU), 
					R.id.likesYouContainer, R.string.like_not_liked_you_yet);
			mutualLikes = populateContainer(userLikes.getLikes(UserLike.LikeType.MUTUAL_LIKE), 
					R.id.likeEachOtherContainer, R.string.like_not_mutual_like_yet);

			// Set visible again because onContainerClicked makes the summary invisible.
			summaryWrapper.setVisibility(View.VISIBLE);
			showLoader(false);
		}
	}

	/**
	 * Fills one row and returns all its usernames in iteration order. An empty row gets its "none
	 * yet" message and a tap action; a non-empty row gets thumbnails, an optional "+N" label, and
	 * a tap that goes to onContainerClicked.
	 */
	private ArrayList<String> populateContainer(Collection<UserLike> likes, int containerId, int messageId) {
		int c = 0;
		int photoMargin;
		int size;
		int remainCountPhoto = 3; // three profile pictures shown before the +N label
		ArrayList<String> usernames = new ArrayList<String>();

		LinearLayout container = (LinearLayout) findViewById(containerId);
		TextView moreView = (TextView) container.findViewWithTag("more");

		int ttlSize = likes.size();

		if(ttlSize == 0) {
			// An empty row is not tappable itself; only its message reacts, plus the search image
			// for your likes.
			container.setOnClickListener(null);

			moreView.setVisibility(View.GONE);

			if(containerId == R.id.yourLikesContainer) {
				// For your likes, both the search image and the message open SamActivity only when
				// QueryService reports the device online; otherwise a short toast is shown.
				searchImage.setVisibility(View.VISIBLE);
				searchImage.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if(QueryService.isOnline(LikesActivity.this)) {
							Intent samIntent = new Intent(LikesActivity.this, SamActivity.class);
							startActivity(samIntent);
						} else {
							Toast.makeText(LikesActivity.this, R.string.sam_action_requires_data, Toast.LENGTH_SHORT).show();
						}
					}
				});
				myLikesMessage.setVisibility(View.VISIBLE);
				myLikesMessage.setText(getString(messageId));
				myLikesMessage.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if(QueryService.isOnline(LikesActivity.this)) {
							Intent samIntent = new Intent(LikesActivity.this, SamActivity.class);
							startActivity(samIntent);
						} else {
							Toast.makeText(LikesActivity.this, R.string.sam_action_requires_data, Toast.LENGTH_SHORT).show();
						}
					}
				});
			} else if(containerId == R.id.likesYouContainer) {
				// For the likes-you and mutual rows, a tap shows the upgrade dialog only to users
				// who are neither premium nor female; for everyone else the tap does nothing.
				likesYouMessage.setVisibility(View.VISIBLE);
				likesYouMessage.setText(getString(messageId));

				likesYouMessage.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Session session = Session.getInstance();
						if (!(session.isPremium() || session.userIsFemale())) {
							dialog = new Dialog(LikesActivity.this, R.style.Theme_Dialog);
							dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);							
							dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
							dialog.setContentView(R.layout.dialog_like_upgrade_account_info);
							dialog.show();
						}
					}
				});

			} else {

				mutualLikeMessage.setVisibility(View.VISIBLE);
				mutualLikeMessage.setText(getString(messageId));
				mutualLikeMessage.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Session session = Session.getInstance();
						if(!(session.isPremium() || session.userIsFemale())) {
							dialog = new Dialog(LikesActivity.this, R.style.Theme_Dialog);
							dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);							
							dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
							dialog.setContentView(R.layout.dialog_like_upgrade_account_info);
							dialog.show();
						}
					}
				});
			}
		}
		else {
			container.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					onContainerClicked(view);
				}
			});

			Session session = Session.getInstance();
			if(containerId == R.id.yourLikesContainer) {  // 1. my likes
				// Premium or female users get the message hidden; others get the not-premium text,
				// and this method leaves its visibility as it was.
				if (session.isPremium() || session.userIsFemale()) {
					myLikesMessage.setVisibility(View.GONE);
					myLikesMessage.setText(getString(R.string.like_you_liked_premium));
				} else {
					myLikesMessage.setText(getString(R.string.like_you_liked_not_premium));
				}
			} else if(containerId == R.id.likesYouContainer) { // 2. likes you
				if (session.isPremium() || session.userIsFemale()) {
					likesYouMessage.setVisibility(View.GONE);
					likesYouMessage.setText(getString(R.string.like_you_liked_premium));
				} else {
					likesYouMessage.setText(getString(R.string.like_liked_you_not_premium));
				}
			} else { // 3. mutual likes
				// The mutual row hides its message for every user.
				mutualLikeMessage.setVisibility(View.GONE);
				mutualLikeMessage.setText(getString(R.string.like_you_liked_premium));
			}
			// calculate photo size
			Point screenSize = ImageHelper.getScreenSize(this);
			// The thumbnail side is a fifth of the screen width, capped at the row's current
			// height, with a margin of a tenth of that side. For a 1080-pixel-wide screen and a
			// 150-pixel row: 1080/5 = 216, capped to 150, margin 15.
			int certainX = (screenSize.x / 5);

			size = (certainX > container.getHeight() ? container.getHeight() : certainX);
			photoMargin = size / 10;

			for(UserLike like : likes) {
				// Three photos are drawn, or all four when there are exactly four, so four likes
				// show four photos rather than three and a "+1" label. With 2 likes both are
				// drawn; with 7 only the first three, and the label below reads +4.
				if((c < 3) || (ttlSize == 4)) {
					URL url = null;

					String photo = like.photo;
					try {
						url = new URL(photo);
					} catch (MalformedURLException e) {
						AppLog.logError(loggingTag, "Invalid URL from DB", e);
					}
					ImageView imageView = new ImageView(this);
					LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(size, size);
					layoutParams.setMargins(0, 0, photoMargin, 0);

					// if the url is invalid, there's really nothing we can do...
					if(url != null) {
						imageLoader.displayImage(url.toString(), imageView, likeImageOptions);
					}
					// Inserting at index c puts the photos, in order, ahead of the children
					// resetContainer left, the "+N" label among them.
					container.addView(imageView, c, layoutParams);
				}
				// Every username is collected, including those hidden behind the label.
				usernames.add(like.username);
				c++;
			}

			// The label gets the same size and margin as a thumbnail, so it sits in line as a
			// fourth tile.
			if(ttlSize > 4) {	// three pictures and a remainder label
				moreView.setText(String.format("+%d", ttlSize - remainCountPhoto)); 
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(size, size);	
				layoutParams.setMargins(0, 0, photoMargin, 0);	
				moreView.setLayoutParams(layoutParams);	
				moreView.setVisibility(View.VISIBLE);	
			}
			else {	
				moreView.setVisibility(View.GONE);	
			}
		}

		container.setVisibility(View.VISIBLE);
		return usernames;
	}

	/**
	 * Showing resets the loading texts and, if the loader is already visible, only logs a warning;
	 * hiding always sets it to GONE.
	 */
	private void showLoader(boolean visible) {

		if(visible) {
			loaderTitleView.setText(R.string.sam_likes_list_loading_title);
			loaderTextView.setText(R.string.sam_likes_list_loading_message);

			if(loaderLayout.getVisibility() == View.GONE) {
				loaderLayout.setVisibility(View.VISIBLE);
			} else {
				AppLog.logWarning(loggingTag, "Trying to show progress dialog when already visible!", null);
			}
		} else {
			loaderLayout.setVisibility(View.GONE);
		}

	}

	/**
	 * Click handler for the 3 containers - show the LikeFacesViewFragment when
	 * clicked on the containers to view detailed faces 
	 * @param view
	 */
	protected final void onContainerClicked(View view) {
		Session session = Session.getInstance();
		// The mutual and your-likes rows always open; the likes-you row opens only for premium or
		// female users, and others get the upgrade dialog.
		if (view.getId() == R.id.likeEachOtherContainer || (view.getId() == R.id.yourLikesContainer) || session.isPremium() || session.userIsFemale()) {

			int containerId = view.getId();
			boolean likeYouContainerClicked = containerId == R.id.likesYouContainer ? true : false;
			
			if(containerId == R.id.yourLikesContainer){
				// Each row sets its own title, which the back handlers read as "detail showing".
				titleView.setText(getResources().getString(R.string.likes_my_likes));
			}else if(containerId == R.id.likesYouContainer) {
				titleView.setText(getResources().getString(R.string.likes_likes_you));
			} else {
				titleView.setText(getResources().getString(R.string.likes_like_each_other_page_title));
			}

			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			
			likeFacesFragment = new LikeFacesViewFragment();
			// The fragment learns which row it shows only from these arguments.
			Bundle args = LikeFacesViewFragment.newArguments(containerId, likeYouContainerClicked);
			likeFacesFragment.setArguments(args);
			
			fragmentTransaction.add(R.id.likesWrapper, likeFacesFragment, "faceFragment");
			// Placed on the back stack, which both back handlers pop by hand.
			fragmentTransaction.addToBackStack(null);
			fragmentTransaction.commit();
			// INVISIBLE hides the summary but keeps its space in the layout.
			summaryWrapper.setVisibility(View.INVISIBLE);

		} else {
			// The upgrade dialog is kept in the shared field so its buttons' handlers can dismiss
			// it.
			dialog = new Dialog(this, R.style.Theme_Dialog);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);							
			dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
			dialog.setContentView(R.layout.dialog_like_upgrade_account_info);
			if(view.getId() == R.id.yourLikesContainer) {
				ImageView contentImgView = (ImageView) dialog.findViewById(R.id.sam_common_dialog_content_img);
				TextView contentTitleView = (TextView) dialog.findViewById(R.id.sam_common_dialog_content_title);
				dialog.findViewById(R.id.sam_common_dialog_content_upgrade_msg);
				contentImgView.setImageResource(R.drawable.btn_liked);
				contentTitleView.setText(R.string.sam_new_like_pop_up_my_like_title);
			}
			dialog.show();
		}
	}

	@Override
	public void onBackPressed() {
		// The framework's default back handling is skipped. On the summary, this method
		// unregisters the observer and finishes; otherwise it undoes the detail fragment exactly
		// as finishCurrentActivity does.
		if(titleView.getText().toString().equals(getString(R.string.like_likes))) {
			if(likesObserver != null) {
				getContentResolver().unregisterContentObserver(likesObserver);
			}
			showLoader(false);
			finish();
		}
		else {
			titleView.setText(getResources().getString(R.string.like_likes));
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction.remove(likeFacesFragment);
			fragmentTransaction.commit();
			fragmentManager.popBackStack();
			loadLikesData(false);
			summaryWrapper.setVisibility(View.VISIBLE);
		}
	}

	/** Called when the become-a-member button of the upgrade dialog is clicked */
	public void onBecomeAMemberClicked(View view) {
		// Taps within 1000 ms of the last accepted one are ignored, so taps at 0 and 400 ms open
		// the subscription screen once.
		if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
			return;
		}
		lastClickTime = SystemClock.elapsedRealtime();
		
		// close the dialogue if open
		dialog.dismiss();

		// Start the Carouselsubscription Screen
		Intent carouselIntent = new Intent(this, CarouselSubscriptionActivity.class);
		startActivity(carouselIntent);
	}

	/**
	 * Closes whichever dialog the shared field currently holds.
	 */
	public void onNoThanksClicked(View view) {
		// close the dialogue if open
		dialog.dismiss();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.simple_about_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == R.id.about_button) {

			// The about dialog also goes into the shared field, so onDialogOkClicked can close it.
			dialog = new Dialog(this, R.style.Theme_Dialog);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
			dialog.setContentView(R.layout.dialog_about_common);

			TextView contentView = (TextView) dialog.findViewById(R.id.sam_common_dialog_content);
			TextView welcomeView = (TextView) dialog.findViewById(R.id.sam_common_dialog_welcome);
			// This local titleView shadows the field, so hiding it leaves the activity's title
			// untouched.
			TextView titleView = (TextView) dialog.findViewById(R.id.sam_common_dialog_title);
			ImageView logoView = (ImageView) dialog.findViewById(R.id.sam_common_dialog_logo);

			logoView.setBackgroundResource(R.drawable.dialog_like);
			contentView.setText(R.string.sam_like_header_description);

			welcomeView.setVisibility(View.GONE);
			titleView.setVisibility(View.GONE);


			dialog.show();

			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onDestroy() {
		// Unregistering a receiver that is not registered does nothing.
		DataHub.unregisterReceiver(dataReceiver);
		// The observer may still be registered if the screen closes before the provider notifies.
		if(likesObserver != null) {
			getContentResolver().unregisterContentObserver(likesObserver);
		}
		super.onDestroy();
	}

	public void onDialogOkClicked(View view) {
		// Does nothing when no dialog was created or it is already closed.
		if(dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}

}
