/*
 * Hosts a single fragment in a full-screen frame, either from explicit extras built by
 * createIntent or from an incoming view link that DeepLinkResolver turns into fragment arguments.
 * For a link, onCreate does not show a fragment itself: it asks resolveLink for arguments, reads
 * the type that call stored, hands off to ConversationActivity or to a fresh launch of this
 * activity with those arguments, and finishes. The non-link path reads the fragment id, arguments
 * and title, logs a screen view, and adds or reattaches the fragment. onSaveInstanceState writes
 * the same keys back, so a recreated activity takes that path again.
 */
package com.bravario.android.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.PatternMatcher;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.bravario.android.R;
import com.bravario.android.SAMApplication;
import com.bravario.android.component.BaseActivity;
import com.bravario.android.data.model.Session;
import com.bravario.android.fragments.ConversationFragment;
import com.bravario.android.fragments.FaceFragment;
import com.bravario.android.fragments.FragInfo;
import com.bravario.android.util.AppLog;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ActToFragActivity extends BaseActivity {
	/******************************************************************************************************************
	 * Constants/static members
	 ******************************************************************************************************************/
	private static final String logTag = "SAM" + ActToFragActivity.class.getSimpleName();
	/**
	 * Fragment ids shared by the extras, the fragment tag and DeepLinkResolver. Only
	 * MINGLE_ROOM_FRAGMENT is created here; ROOM_FRAGMENT links are sent to ConversationActivity
	 * instead.
	 */
	protected static final int MINGLE_ROOM_FRAGMENT = 1;
	protected static final int ROOM_FRAGMENT = 2;
	/******************************************************************************************************************
	 * Instance members
	 ******************************************************************************************************************/
	protected int fragId;
	protected Bundle fragArgs;
	protected String activityTitle;
	protected boolean fromDeepLink = false;

	/******************************************************************************************************************
	 * Methods
	 ******************************************************************************************************************/
	public static Intent createIntent(Context context, Bundle fragArgs) {
		// The id stored is always MINGLE_ROOM_FRAGMENT, so every intent built here shows
		// FaceFragment. The arguments sit in a nested bundle under fragArgs, which onCreate reads
		// back with getBundle.
		Intent i = new Intent(context.getApplicationContext(), ActToFragActivity.class);
		Bundle b = new Bundle(2);
		b.putInt("fragId", MINGLE_ROOM_FRAGMENT);
		b.putBundle("fragArgs", fragArgs);
		i.putExtras(b);
		return i;
	}

	public static Intent createIntentWithTitle(Context context, Bundle fragArgs, String activityTitle) {
		// The title is a top-level extra beside fragId, so onCreate finds it in the same extras
		// bundle and uses it in the analytics screen name.
		Intent i = createIntent(context, fragArgs);
		i.putExtra("activityTitle", activityTitle);
		return i;
	}

	/********************************************************************************************************************
	 * Lifecycle handlers
	 ********************************************************************************************************************/
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Extract args from provided Bundle, or get them from intent
		Bundle args = savedInstanceState;
		if (args == null) {
			args = getIntent().getExtras();
		}
		if (DeepLinkResolver.isViewIntent(getIntent())) {
			// When resolveLink returns null it may already have shown a toast or started another
			// activity, so this activity just closes.
			Bundle fragArgs = DeepLinkResolver.resolveLink(this, getIntent().getData());
			if (fragArgs == null) {
				finish();
				return;
			}
			fromDeepLink = true;
			// If link received outside app, check if logged in.
			if (!Session.getInstance().isLoggedIn()) {
				Toast.makeText(this, R.string.sam_link_requires_login, Toast.LENGTH_SHORT).show();
				startActivity(new Intent(this, SplashActivity.class));
				finish();
				return;
			}
			// getFragmentType returns the static value written by the resolveLink call just above,
			// so it is only meaningful after that call has returned arguments.
			fragId = DeepLinkResolver.getFragmentType();
			if (fragId == ROOM_FRAGMENT) {
				Intent intent = new Intent(getApplicationContext(), ConversationActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("fromNotif", false);
				intent.putExtras(fragArgs);
				getApplicationContext().startActivity(intent);
				finish();
				return;
			} else {
				// The relaunch intent has a component but no data or view action, so the new
				// instance fails isViewIntent and reads its arguments from the extras in the else
				// branch.
				Intent intent = ActToFragActivity.createIntent(getApplicationContext(), fragArgs);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				getApplicationContext().startActivity(intent);
				finish();
				return;
			}
		} else {
			// -1 marks a missing id; it leads to the error log and finish below.
			fragId = args.getInt("fragId", -1);
			fragArgs = args.getBundle("fragArgs");
			activityTitle = args.getString("activityTitle");
		}

		if (fragArgs == null) {
			fragArgs = new Bundle();
		}

		Tracker tracker = ((SAMApplication) getApplication()).getTracker();
		// The screen name is the class name plus the title, e.g.
		// Android.ActToFragActivity#Matches. With no title, string concatenation puts the word
		// null after the hash.
		tracker.set("&cd", "Android." + getClass().getSimpleName() + "#" + activityTitle);
		tracker.send(new HitBuilders.ScreenViewBuilder().build());

		FrameLayout content = new FrameLayout(this);
		content.setLayoutParams(new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		content.setId(R.id.id_solo_fragment);
		setContentView(content);
		// Inflate fragment
		Fragment inflateFrag;
		FragmentManager fragManager = getSupportFragmentManager();
		if (fragId == -1) {
			inflateFrag = null;
		} else {
			// Try to find existing fragment
			String fragTag = "actFrag" + fragId;
			inflateFrag = fragManager.findFragmentByTag(fragTag);
			// Only MINGLE_ROOM_FRAGMENT is created fresh. Any other id without a restored fragment
			// leaves inflateFrag null, and the activity finishes.
			if (inflateFrag == null && fragId == MINGLE_ROOM_FRAGMENT) {
				inflateFrag = FaceFragment.newInstance(fragArgs);
				fragManager.beginTransaction().add(R.id.id_solo_fragment, inflateFrag, fragTag).commit();
			}
		}
		if (inflateFrag == null) {
			AppLog.logError(logTag, "Not a valid fragment ID: " + fragId, null);
			finish();
			return;
		}
		if (inflateFrag instanceof FragInfo) {
			// finishIfNotLoggedIn is inherited from BaseActivity; here it is set only when the
			// fragment implements FragInfo.
			finishIfNotLoggedIn = true;
		}

		if (finishIfNotLoggedIn && fromDeepLink && !Session.getInstance().isLoggedIn()) {
			Toast.makeText(this, R.string.sam_link_requires_login, Toast.LENGTH_SHORT).show();
			startActivity(new Intent(this, SplashActivity.class));
			finish();
			return;
		}
		inflateFrag.setMenuVisibility(true);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// These three keys are the ones onCreate reads back from savedInstanceState.
		outState.putInt("fragId", fragId);
		outState.putBundle("fragArgs", fragArgs);
		outState.putString("activityTitle", activityTitle);
	}

	/**
	 * Maps link paths to a fragment type and fragment arguments. The type is kept in a static
	 * field rather than returned, so every caller shares it and it reflects the last successful
	 * resolution.
	 */
	public static final class DeepLinkResolver {
		private static int fragmentType;
		/**
		 * These glob matchers must match the whole path. In a simple glob a dot matches any
		 * character and a star repeats only the character before it. A trailing .* therefore
		 * accepts any tail, while aspx* accepts only extra x characters.
		 */
		protected static final PatternMatcher showUserUidPattern = new PatternMatcher(
				"/ShowUser_uid_.*.aspx", PatternMatcher.PATTERN_SIMPLE_GLOB);
		protected static final PatternMatcher mobileShowUserPattern = new PatternMatcher(
				"/Mobile/ShowUser.aspx.*", PatternMatcher.PATTERN_SIMPLE_GLOB);
		protected static final PatternMatcher showUserPattern = new PatternMatcher(
				"/ShowUser.aspx.*", PatternMatcher.PATTERN_SIMPLE_GLOB);
		protected static final PatternMatcher mlpShowUserPattern = new PatternMatcher(
				"/MLPShowUser.aspx*", PatternMatcher.PATTERN_SIMPLE_GLOB);
		protected static final PatternMatcher mobileMlpShowUserPattern = new PatternMatcher(
				"/mobile/MLPShowUser.aspx*", PatternMatcher.PATTERN_SIMPLE_GLOB);
		protected static final PatternMatcher mlpShowMessagePattern = new PatternMatcher(
				"/MLPShowMessage.aspx*", PatternMatcher.PATTERN_SIMPLE_GLOB);
		protected static final PatternMatcher mobileMlpShowMessagePattern = new PatternMatcher(
				"/mobile/MLPShowMessage.aspx*", PatternMatcher.PATTERN_SIMPLE_GLOB);
		/**
		 * A prefix match, so any path that starts with this string counts.
		 */
		protected static final PatternMatcher unsubscribePattern = new PatternMatcher(
				"/Unsubscribe.aspx", PatternMatcher.PATTERN_PREFIX);

		/**
		 * Captures the id between the prefix and the extension, ignoring case. For example,
		 * /ShowUser_uid_alice.aspx gives alice.
		 */
		protected static final Pattern showUserUidCapturePattern = Pattern.compile("/ShowUser_uid_([^.]+)\\.aspx", Pattern.CASE_INSENSITIVE);

		/**
		 * True only for ACTION_VIEW intents whose data host ends with the app's web domain.
		 */
		public static boolean isViewIntent(Intent intent) {
			return intent != null && intent.getData() != null &&
					intent.getData().getHost().endsWith("datingapp.example") &&
					Intent.ACTION_VIEW.equals(intent.getAction());
		}

		public static int getFragmentType() {
			return fragmentType;
		}

		/**
		 * Returns null when the link is handled here (settings or login), when a user link has no
		 * id, or when no pattern matches. In the no-match case fragmentType keeps its previous
		 * value.
		 */
		public static Bundle resolveLink(Activity activity, Uri uri) {
			String path = uri.getPath();
			Bundle fragArgs = null;
			if (showUserUidPattern.match(path) ||
					mobileShowUserPattern.match(path) ||
					showUserPattern.match(path) ||
					mlpShowUserPattern.match(path) ||
					mobileMlpShowUserPattern.match(path) ||
					mlpShowMessagePattern.match(path) ||
					mobileMlpShowMessagePattern.match(path)) {
				String username = null;
				// Only the uid path form carries the id in the path itself. All other user and
				// message forms read it from the uid query parameter, since getPath excludes the
				// query.
				if (showUserUidPattern.match(path)) {
					Matcher matcher = showUserUidCapturePattern.matcher(path);
					if (matcher.find()) {
						username = matcher.group(1);
					}
				} else {
					username = uri.getQueryParameter("uid");
				}
				if (username == null) {
					Toast.makeText(activity, R.string.sam_link_profile_error, Toast.LENGTH_SHORT).show();
					return null;
				}
				// Profile patterns open the FaceFragment room; the two message patterns fall
				// through to a conversation.
				if (showUserUidPattern.match(path) ||
						mobileShowUserPattern.match(path) ||
						showUserPattern.match(path) ||
						mlpShowUserPattern.match(path) ||
						mobileMlpShowUserPattern.match(path)) {
					fragmentType = MINGLE_ROOM_FRAGMENT;
					fragArgs = FaceFragment.mingleRoomArgs(username);
				} else {
					fragmentType = ROOM_FRAGMENT;
					fragArgs = ConversationFragment.newArguments(username);
				}
			} else if (unsubscribePattern.match(path)) {
				// For this link the login state picks the target screen directly, and nothing is
				// returned for a fragment.
				if (!Session.getInstance().isLoggedIn()) {
					Toast.makeText(activity, R.string.sam_link_login_for_settings, Toast.LENGTH_LONG).show();
					activity.startActivity(new Intent(activity, SplashActivity.class));
				} else {
					activity.startActivity(new Intent(activity, SettingsActivity.class));
				}
				return null;
			}
			return fragArgs;
		}
	}
}
