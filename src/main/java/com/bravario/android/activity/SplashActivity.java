package com.bravario.android.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.login.LoginManager;
import com.google.android.gms.analytics.HitBuilders;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.bravario.android.R;
import com.bravario.android.SAMApplication;
import com.bravario.android.context.SingletonContextHolder;
import com.bravario.android.data.asynctask.DataHub;
import com.bravario.android.data.loader.Loader;
import com.bravario.android.data.loader.LoaderQueue;
import com.bravario.android.data.model.Profile;
import com.bravario.android.data.model.Session;
import com.bravario.android.data.provider.ProviderQuery;
import com.bravario.android.data.provider.QueryService;
import com.bravario.android.data.provider.SamContract;
import com.bravario.android.data.provider.SyncAccountManager;
import com.bravario.android.fragments.dialog.DialogUtility;
import com.bravario.android.loader.ProfileLoadTask;
import com.bravario.android.profile.MapLocationConverter;
import com.bravario.android.util.AppHelper;
import com.bravario.android.util.AppLog;
import com.bravario.android.util.FCMUtil;
import com.bravario.android.util.GpsUtil;
import com.bravario.android.util.SkuCatalog;
import com.bravario.android.util.billing.BillingCallback;
import com.bravario.android.util.billing.IabResult;

import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The splash activity
 */
public class SplashActivity extends Activity {
	/**
	 * string containing the tag name
	 */
	protected static final String TAG = "SAM" + SplashActivity.class.getSimpleName();
	/**
	 * whether a logged in user was found
	 */
	boolean loggedIn;
	/**
	 * the step involving a Permission check
	 */
	private Loader permissionStep;
	/**
	 * the step that requests a sync and new app content
	 */
	private SyncStep syncStep;
	/**
	 * the step that loads the application settings
	 */
	private SettingsLoader settingsLoader;
	/**
	 * this is the last location found for this activity
	 */
	private Location lastLocation;
	/**
	 * this is the retry limit
	 */
    private final int retryLimit = 3;
	/**
	 * this is the maximum number of attempts
	 */
	private final int maxAttempts = 4;
	/**
	 * tally of the number of attempts to retrieve data
	 */
	int loadAttempts = 0;
	/**
	 * this is the content resolver for this activity
	 */
	private ContentResolver resolver;
	/**
	 * this is the queue for the startup processing
	 */
	private LoaderQueue appDataHolder;
	/**
	 * launchAction is a runnable action in the UI of the Splash Screen Activity
	 * so that a new activity can displace this one on the screen
	 */
	Runnable launchAction = new Runnable() {
		@Override
		public void run() {
			// A user without a session is also logged out of the Facebook login manager before the
			// login screen opens. Both branches finish this activity so that back does not return
			// to the splash screen.
			if(!loggedIn)
			{
				LoginManager.getInstance().logOut();
				LoginActivity.start(SplashActivity.this);
				finish();
			}
			else
			{
				startActivity(new Intent(SplashActivity.this, HomeActivity.class));
				finish();
			}
		}
	};
	/**
	 * defaults the activity with the following variables and data
	 * @param icicle
	 */
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		resolver = getContentResolver();
		setContentView(R.layout.activity_splash);


		((SAMApplication) getApplication()).getTracker().send(new HitBuilders.ScreenViewBuilder().setNewSession().build());


		loadAttempts = 0;
		appDataHolder = ((SAMApplication) getApplication()).getLoaderQueue();
		// Each step is built before the steps that receive it in their constructors. The database
		// check is passed to the metadata step, which is passed to the user check. The user check
		// is passed to the settings, sync and premium steps, and the permission step is passed to
		// the GPS check.
		DatabaseCheckStep pre = new DatabaseCheckStep();
		Loader dbCheckStep = pre;
		MetadataStep metadataStep = new MetadataStep(pre);
		UserCheckStep retrieveUser = new UserCheckStep(metadataStep);
		syncStep = new SyncStep(retrieveUser);
		settingsLoader = new SettingsLoader(retrieveUser);
		Loader premiumCheck = new PremiumCheckStep(retrieveUser);
		permissionStep = new PermissionStep();
		List<Loader> setupSteps = new ArrayList<>();
		setupSteps.add(premiumCheck);
		setupSteps.add(permissionStep);
		setupSteps.add(syncStep);
		// The launch action is attached to this group, so the launch waits for the premium,
		// permission and sync steps.
		final Loader.GroupLoader setupDone = new Loader.GroupLoader(setupSteps);
		Loader prelogoutStep = new LocationStep(setupDone);
		Loader locationCheckStep = new GpsCheckStep(permissionStep);
		Loader playServicesStep = new PlayServicesStep();

		// The location step receives the setup group in its constructor.
		appDataHolder.enqueue(retrieveUser);
		appDataHolder.enqueue(dbCheckStep);
		appDataHolder.enqueue(premiumCheck);
		appDataHolder.enqueue(metadataStep);
		appDataHolder.enqueue(permissionStep);
		appDataHolder.enqueue(prelogoutStep);
		appDataHolder.enqueue(locationCheckStep);
		appDataHolder.enqueue(playServicesStep);
		appDataHolder.enqueue(syncStep);
		appDataHolder.enqueue(settingsLoader);
		appDataHolder.enqueue(setupDone);

		// The map observer in LocationStep stores this flag once map data arrives, so later
		// launches wait 800 ms instead of 10000 ms before attaching the launch action.
		boolean locationFoundYet = PreferenceManager
				.getDefaultSharedPreferences(SingletonContextHolder
						.getInstance(SAMApplication.getAppContext()).context)
				.getBoolean("PreLoginLocationFound", false);
		/*
			Wait 0.8 seconds if a location was found before, otherwise 10 seconds,
			before waiting on the setup steps to continue to the login or home screen.
		 */
		new Handler().postDelayed(
				new Runnable() {
				@Override
				public void run() {
					Runnable action = launchAction;
					// The launch action is attached only after the delay, so even a fast setup
					// keeps the splash screen up for at least that long.
					if (setupDone.completionCallbacks == null) {
						setupDone.completionCallbacks = new ArrayList<>();
					}
					setupDone.completionCallbacks.add(action);
					// run it right away if the setup steps are already done
					if (setupDone.isDone()) {
						action.run();
					}
				}
			}, locationFoundYet ? 800 : 10000);
	}
	/**
	 * stops observing the settings table when the activity goes away
	 */
	@Override
	protected void onDestroy() {
		if (settingsLoader != null) {
			getApplicationContext().getContentResolver().unregisterContentObserver(settingsLoader.observer);
		}
		super.onDestroy();
	}
	/**
	 * checks for a data connection and shows a toast when there is none
	 * @return true if the connection is live
	 */
	protected final boolean hasDataConnection() {
		boolean hasConnection = QueryService.isOnline(this);
		// The toast is shown on every failed check, so a step that keeps retrying shows one toast
		// per attempt.
		if(!hasConnection) {
			Toast.makeText(this, getString(R.string.sam_likes_data),
					Toast.LENGTH_LONG).show();
		}
		return hasConnection;
	}
	/**
	 * Callback for the location permission request, resets the permission step
	 * @param requestCode
	 * @param permissions
	 * @param grantResults
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
			case PermissionStep.REQUEST_LOCATION:
				// reset puts the step back for another load, which checks the permission again.
				// Other request codes are ignored.
				permissionStep.reset();
				break;
			default:
		}
	}
	/**
	 * the loader step that loads the application settings
	 */
	final class SettingsLoader extends Loader.PrerequisiteLoader {
		/**
		 * the settings are only queried on every tenth attempt
		 */
		int attempts = 0;
		/**
		 * context for the running app
		 */
		Context context;

		/**
		 * this observer reloads the settings when the local settings table changes
		 */
		ContentObserver observer = new ContentObserver(new Handler()) {
			/**
			 * look for a change and call the load method again
			 * @param selfChange - true when there is a change initated by the app
			 */
			@Override public void onChange(boolean selfChange) {
				super.onChange(selfChange);
				execute2();
			}
		};

		/**
		 * creates the settings step and starts observing the settings table
		 * @param followup
		 */
		SettingsLoader(Loader followup) {
			super(followup);
			this.requiresLogin = true;
			this.context = SplashActivity.this.getApplicationContext();
			// The observer is registered during onCreate, so settings changes can call load
			// independently of the queue.
			this.context.getContentResolver().registerContentObserver(SamContract.TmpSettingsColumns.contentUri, true, observer);
		}

		/**
		 * applies the stored settings once they can be queried
		 */
		@Override
		public final void execute2() {
			this.status = "Loading Application Settings";

			Cursor cursor = null;
			// Only every tenth call runs the query: calls 1, 11 and 21 query, and the rest see a
			// null cursor and reset. Calls made by the observer above go through this method too,
			// so they count toward the ten.
			if((attempts % 10) == 0)
				cursor = getContentResolver().query (
						SamContract.TmpSettingsColumns.contentUri,
						SamContract.TmpSettingsColumns.projection,
						null, null, null);

			attempts++;

			if(cursor != null)
			{
				// The observer is removed only once a cursor arrives. Until then, each change to
				// the settings table calls load again.
				context.getContentResolver().unregisterContentObserver(observer);
				SettingsActivity.applyCursorOverrides(context, cursor);
				cursor.close();
				notifyCompletion();
			}
			else
			{
				this.status = "Received null cursor for settings query. Waiting...";
				reset();
			}
		}
	}
	/**
	 * the step that requests the periodic sync and new app content
	 */
	final class SyncStep extends Loader.PrerequisiteLoader {
		/**
		 * creates the sync step
		 * @param followup
		 */
		SyncStep(Loader followup) {
			super(followup);
		}
		/**
		 * requests new app content for a logged in user
		 */
		@Override
		public final void execute2() {
			// Both branches signal completion, so a logged-out user does not hold up the setup
			// group.
			if(loggedIn)
			{
				status = "Requesting new app content";
				int syncMode = 0;
				String auth = SplashActivity.this.getString(R.string.sync_messages_authority);
				// A periodic sync with the same account, authority and extras is updated rather
				// than added again, so repeated launches keep a single schedule.
				ContentResolver.addPeriodicSync(SyncAccountManager.createAccount(), auth, Bundle.EMPTY, SyncAccountManager.SYNC_INTERVAL_SECONDS);
				Cursor syncCursor = SplashActivity.this.getContentResolver().query(
						ProviderQuery.buildModeUri(SamContract.ListAllLikeColumns.contentUri, syncMode),
						null, null, null, null );
				if (syncCursor != null) {
					syncCursor.close();
				}
				notifyCompletion();
			}
			else
			{
				notifyCompletion();
			}
		}
	}
	/**
	 * the step that verifies the user and loads their photo for the profile
	 */
	final class UserCheckStep extends Loader.PrerequisiteLoader {

		private int attempts = 0;
		private int retryCount = 2;

		private String username;

		UserCheckStep(Loader followup) {
			super(followup);

			status = "Checking User Data";
		}

		@Override
		public final boolean start() {
			Session session = Session.getInstance();

			if(session.isLoggedIn())
			{
				username = session.getUsername();
				// Shared with PremiumCheckStep, which also sets the flag. SyncStep and the launch
				// action read it.
				SplashActivity.this.loggedIn = true;
				return super.start();
			}
			else {
				// With retryCount 2, the first two polls without a session return false (attempts
				// becomes 1, then 2). The third poll marks the step started, completes it and
				// returns true, leaving username null, which load treats as blank.
				if(attempts++ < retryCount)
				{
					status = "retrying load of user profile (Attempt #" + attempts + ")";
					return false;
				}
				else
				{
					// Give up after the retry limit
					status = "Still unable to find user after retry limit - giving up.";
					started = true;
					notifyCompletion();
					return true;
				}
			}
		}

		@Override
		public final void execute2() {
			if (TextUtils.isEmpty(username)) {
				status = "Can't check user data for blank user.";
				notifyCompletion();
			} else {
				status = "Starting to Retrieve profile";
				new ProfileLoadTask(SplashActivity.this, username) {
					@Override
					public void onProfileLoaded(Profile profile) {
						URL url = profile.getPhotoAvatar();
						if (url != null) {
							status = "Loading the user's avatar";
							ImageLoader loader = ImageLoader.getInstance();
							loader.loadImage(url.toString(), new ImageLoadingListener() {
								// Completion is signalled as soon as the download starts, so the
								// step never waits for the avatar. A later failure or cancellation
								// only sets failed and status.
								@Override
								public void onLoadingStarted(String s, View view) {
									status = "Started loading user's avatar";
									notifyCompletion();
								}

								@Override
								public void onLoadingFailed(String s, View view,
															FailReason failReason) {
									failed = true;
									StringBuilder errorString = new StringBuilder();
									errorString.append(status).append("Could not load image: ");
									switch (failReason.getType()) {
										case DECODING_ERROR:
											errorString.append("Could not decode image");
											break;
										case IO_ERROR:
											errorString.append("IO Error");
											break;
										case NETWORK_DENIED:
											errorString.append("Network Error");
											break;
										case OUT_OF_MEMORY:
											errorString.append("Ran out of Memory");
											break;
										case UNKNOWN:
											errorString.append("Other Unknown Error");
											break;
										default:
											errorString.append("Unknown Error Code");
									}
									status = errorString.toString();
								}

								@Override
								public void onLoadingComplete(String s, View view, Bitmap bitmap) {
									status = "Finished loading user's avatar";
								}

								@Override
								public void onLoadingCancelled(String s, View view) {
									status = "Loading of Image was Cancelled Externally";
									failed = true;
								}
							});
						} else {
							status = "Loaded a profile with no avatar";
							notifyCompletion();
						}
					}

					@Override
					public void onProfileUnavailable() {
						status = "Failed to retrieve user profile";
						failed = true;
						notifyCompletion();
					}
				}.execute(username);
			}
		}
	}
	/**
	 * the step that checks the google play services and the FCM registration
	 */
	final class PlayServicesStep extends Loader {
		/**
		 * marks the step as failed when the services or the registration are unavailable
		 */
		@Override
		public final void execute2() {
			boolean hasServices = AppHelper.isPlayServicesAvailable(SplashActivity.this);
			boolean hasGcm = FCMUtil.registerInBackground(SplashActivity.this);
			// Both checks always run and the step always completes. A failure is recorded only in
			// failed and status, and the Play services message takes precedence over the
			// registration message.
			if(!hasServices || !hasGcm) {
				if(!hasServices) {
					status = "Google Play Services Unavailable";
				} else if(!hasGcm) {
					status = "Google Cloud Messaging Registration Failed";
				}
				failed = true;
			}
			notifyCompletion();
		}
	}
	/**
	 * the step that checks the global positioning system
	 */
	final class GpsCheckStep extends Loader.PrerequisiteLoader {
		/**
		 * creates the step that checks whether the GPS is available on the device
		 * @param followup
		 */
		public GpsCheckStep(Loader followup) {
			super(followup);
			status = "GPS Availability Checker";
		}
		/**
		 * checks whether the GPS service should run and schedules the GPS updates
		 */
		@Override
		public final void execute2() {
			if(GpsUtil.isLocationSharingEnabled(SplashActivity.this)) {
				status = "GpsUtil said GpsService shouldn't run";
			}
			GpsUtil.scheduleGpsUpdate(SplashActivity.this);
			notifyCompletion();
		}
	}
	/**
	 * checks whether the logged in user has premium status
	 */
	final class PremiumCheckStep extends Loader.PrerequisiteLoader {
		/**
		 * the callback that deals with billing logic
		 */
		BillingCallback billing;

		/**
		 * creates a new premium check step
		 * @param followup
		 */
		PremiumCheckStep(Loader followup) {
			super(followup);

			status = "Checking Premium Status";
		}
		/**
		 * check to see if the user logged in
		 */
		@Override
		public final void execute2() {
			if(SplashActivity.this.getString(R.string.google_play_key).equals("REDACTED")) {
				status = "Skipped because the key is redacted";
				AppLog.logWarning("Northwind",
						"Must provide a Google Play key", null);
				notifyCompletion();
			}
			// Without a connection the step resets to retry, and each attempt shows the toast from
			// hasDataConnection.
			if(hasDataConnection()) {
				final Session session = Session.getInstance();
				if(session.isLoggedIn()) {
					SplashActivity.this.loggedIn = true;
					if (!session.isPremium()) {
						billing = new BillingCallback(SplashActivity.this,
								AppHelper.getMetaDataString(SplashActivity.this, "com.bravario.android.playKey"));
						// set up billing and check the premium status
						billing.startSetup(new BillingCallback.SetupListener() {
							@Override
							public final void onSetupFinished(IabResult result) {
								// Clears any failure left by an earlier run before the setup
								// result is checked.
								failed = false;
								if (result.isSuccess()) {
									status = "@onIabSetupFinished(success) - Started up IAPUtil.CheckPremiumStatus";
									// Start the task
									final AsyncTask<Object, Void, Pair<Boolean, Date>> task =
											new SkuCatalog.InventoryTask(billing).execute();

									// Check every .5 seconds to make sure the task finished.
									final WeakReference<Handler> handler = new WeakReference<>(new Handler());

									Runnable checker = new Runnable() {
										@Override
										public final void run() {
											// Polls every 500 ms until the inventory task
											// finishes. If the activity is finishing, the task is
											// cancelled and polling stops without signalling
											// completion.
											if (task.getStatus() != AsyncTask.Status.FINISHED) {
												status = "Waiting for IAPUtil.CheckPremiumStatus to finish";
												if(SplashActivity.this.isFinishing())
													task.cancel(true);
												if(!task.isCancelled()) {
													Handler checkerHandler = handler.get();
													if (checkerHandler != null) {
														checkerHandler.postDelayed(this, 500);
													}
												}
											}
											else {
												status = "IAPUtil.CheckPremiumStatus finished";
												notifyCompletion();
											}
										}
									};
									checker.run();
								} else {
									failed = true;
									status = "Couldn't setup IAP check: " + result.message;
									// Missing billing on the device does not count as a failure
									if ("Billing service unavailable on device. (response: 3:Billing Unavailable)".equals(result.message)) {
										failed = false;
										notifyCompletion();
									}
								}
							}
						});
					} else {
						status = "Logged in user is premium - No IAPHelper Needed";
						((SAMApplication) getApplication()).getTracker().send(new HitBuilders.EventBuilder().setCategory("Android:Revenue").setAction("Premium User Logged In").build());

						notifyCompletion();
					}
				} else {
					status = "User isn't logged in";
					notifyCompletion();
				}
			} else {
				status = "Invalid Data Connection - retrying";
				reset();
			}
		}
	}
	/**
	 * check to see if the database is functional and sound
	 */
	final class DatabaseCheckStep extends Loader {
		/**
		 * creates the database check step
		 */
		DatabaseCheckStep() {
			status = "Checking Database Sanity";
		}
		/**
		 * check the database and the data connection
		 */
		@Override
		public final void execute2() {
			// A failed database check still signals completion, with failed set. Only a missing
			// connection resets the step without completing it.
			if (!((SAMApplication) getApplication()).verifyDatabase()) {
				failed = true;
			}
			else if(!hasDataConnection()) {
				status = "Couldn't Find Data Connection - retrying";
				reset();
				return;
			}
			notifyCompletion();
		}

	}
	/**
	 * the step that cues up a new location update on a map
	 */
	final class LocationStep extends Loader.PrerequisiteLoader {
		private ContentObserver mapObserver;

		int retryCount = 0;

		private LocationManager locationManager;

		private Handler.Callback failureCallback;
		private Handler.Callback successCallback;

		private GpsUtil.LocationFinder finder;

		/**
		 * creates the location step
		 * @param followup
		 */
		public LocationStep(Loader followup) {
			super(followup);
			status = "Checking Location";
		}
		/**
		 * finds a location and loads the map data around it
		 */
		@Override
        public final void execute2() {
			// First - try using a location we found before
			final Location prevLoc = GpsUtil.getLastLocation(SplashActivity.this);
			if (prevLoc != null) {
				status = "Received valid GPS location";
				handleLocation(prevLoc);
				return;
			}

			// The location from GpsUtil is preferred. This field is used only when that location
			// is null.
			if (SplashActivity.this.lastLocation != null) {
				status = "Using Location from LocationPermissionChecker";
				handleLocation(SplashActivity.this.lastLocation);
				return;
			} else {
				AppLog.logInfo(TAG, "Shouldn't be Possible - shouldn't try loading until locations are ready...");
			}

			// Second - try to find a new location
			locationManager = (LocationManager) SplashActivity.this.getSystemService
					(Context.LOCATION_SERVICE);

			// First method - check if the devices provides location services at all
			status = "@GpsUtil.checkProviderAvailable()";
			// With no enabled provider, the step neither completes nor fails here.
			if(GpsUtil.hasEnabledProvider(locationManager))
			{
				successCallback = new Handler.Callback() {
					@Override
					public boolean handleMessage(Message message) {
						status = "@GpsUtil.getANewLocation.onSuccess()";
						handleLocation((Location) message.obj);
						return true;
					}
				};

				failureCallback = new Handler.Callback() {
					@Override
					public boolean handleMessage(Message message) {
						// An arg1 of 1 shows the dialog and returns before the cleanup below, so
						// the step neither fails nor completes. Dismissing the dialog in any way,
						// including any key press, resets the step to try again.
						if (message != null && message.arg1 == 3) {
							status = "Unable to get Location before timeout";
						} else if (message != null && message.arg1 == 1) {
							status = "Resetting Loader - waiting on user to enable location";
							final Dialog jumpSettings = new Dialog(SplashActivity.this);
							jumpSettings.setTitle(R.string.sam_login_privacy_dialog_title);
							jumpSettings.setContentView(R.layout.sam_need_gps_dialog);
							jumpSettings.setOnKeyListener(new DialogInterface.OnKeyListener() {
								public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
									dialog.dismiss();
									return true;
								}
							});

							View dismissButton = jumpSettings.findViewById(R.id.privacy_dialog_dismiss_btn);
							dismissButton.setOnClickListener(new View.OnClickListener() {
								public void onClick(View view) {
									jumpSettings.dismiss();
								}
							});
							TextView text = (TextView) jumpSettings.findViewById(R.id.privacy_dialog_main_text);
							// Allow vertical scrolling in case the text is long
							text.setMovementMethod(new ScrollingMovementMethod());

							jumpSettings.setOnDismissListener(new DialogInterface.OnDismissListener() {
								@Override
								public void onDismiss(DialogInterface dialogInterface) {
									status = "Resetting after closed dialog";
									reset();
								}
							});

							WeakReference<Activity> act = new WeakReference<Activity>(SplashActivity.this);
							DialogUtility.showDialogSafely(act, jumpSettings);
							return true;
						} else if (message != null) {
							status = "Unable to get Location w/ msg: " + message.toString()
									+ "\n\tCode:\t" + message.arg1;
						} else {
							status = "Unable to get Location (Unknown Reason)";
						}

						// Clear all old data
						SplashActivity.this.resolver.delete(SamContract.MapLocsColumns.contentUri,
								null, null);
						// Every other outcome has already removed the stored map locations and
						// completes the step as failed.
						failed = true;
						notifyCompletion();
						return true;
					}
				};

				status = "@GpsUtil.getANewLocation()";
				finder = GpsUtil.startLocationFinder(SplashActivity.this, true, 11000L,
						successCallback, failureCallback);
			}
		}

		/**
		 * saves the location and loads the map data around it
		 * @param loc
		 */
		final void handleLocation(final Location loc) {
            status = "Received location - searching for local matches.";
			GpsUtil.saveRecentLocation(getContentResolver(), loc.getLatitude(),
					loc.getLongitude(), loc.getTime());
			// The observer is registered before the map request so the change that the request
			// causes is not missed. It unregisters itself after the first change.
			registerMapObserver();
			DataHub.fetchList(null, MapLocationConverter.mapPinsLoader,
					new SamContract.MapLocsColumns.MapLocsExtras(loc.getLatitude(), loc.getLongitude()));
        }

		/**
		 * waits for the map data to arrive
		 */
		private void registerMapObserver() {
			mapObserver = new ContentObserver(new Handler()) {
				@Override
				public void onChange(boolean selfChange) {
					status = "Received new location in MapDataObserver";
					Cursor cursor;
					if((cursor = resolver.query(SamContract.MapLocsColumns.contentUri,
							SamContract.MapLocsColumns.projection, null, null, null)) != null) {
						cursor.close();

						SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences
								(SingletonContextHolder.getInstance(SAMApplication.getAppContext()).context);
						final SharedPreferences.Editor edit = sp.edit();
						edit.putBoolean("PreLoginLocationFound", true);
						edit.commit();

						notifyCompletion();
					} else {
						// retryCount is compared before it is incremented, so with retryLimit 3 a
						// null cursor resets the step four times (counts 0 to 3) and the fifth
						// null cursor gives up. Giving up leaves failed false, so the location
						// step still completes.
						if(retryCount++ <= retryLimit) {
							status = "Unable to find user location data after change - resetting";
							reset();
						} else {
							status = "Multiple Failures to retrieve map data - exiting";
							failed = false;
							notifyCompletion();
						}
					}
					resolver.unregisterContentObserver(this);
				}
			};
			resolver.registerContentObserver(SamContract.MapLocsColumns.contentUri, true, mapObserver);
		}
	}
	/**
	 * the step that involves permissions for the app and its user
	 */
	final class PermissionStep extends Loader {

		/**
		 * Must match the request code handled in onRequestPermissionsResult, which resets this
		 * step so the permission is checked again.
		 */
		public static final int REQUEST_LOCATION = 3;

		protected boolean permissionRequested = false;
		/**
		 * requests the location permission, or explains it after the first request
		 */
		@Override
		public final void execute2() {
			// While the permission is missing, the first load asks for it. Every later load shows
			// the explanation dialog instead, and dismissing the dialog asks again.
			if (ActivityCompat.checkSelfPermission(SplashActivity.this,
					Manifest.permission.ACCESS_COARSE_LOCATION)
					!= PackageManager.PERMISSION_GRANTED) {
				// First request
				if (!permissionRequested) {
					permissionRequested = true;
					requestPermission();
				}
				// Second request
				else {
					final Dialog jumpSettings = new Dialog(SplashActivity.this);
					jumpSettings.setTitle(R.string.sam_login_privacy_dialog_title);
					jumpSettings.setContentView(R.layout.sam_need_gps_dialog);
					jumpSettings.setOnKeyListener(new DialogInterface.OnKeyListener() {
						public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
							dialog.dismiss();
							return true;
						}
					});

					View dismissButton = jumpSettings.findViewById(R.id.privacy_dialog_dismiss_btn);
					dismissButton.setOnClickListener(new View.OnClickListener() {
						public void onClick(View view) {
							jumpSettings.dismiss();
						}
					});
					TextView text = (TextView) jumpSettings.findViewById(R.id.privacy_dialog_main_text);
					// Allow vertical scrolling in case the text is long
					text.setMovementMethod(new ScrollingMovementMethod());

					jumpSettings.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialogInterface) {
							status = "Resetting after closed dialog";
							requestPermission();
						}
					});

					WeakReference<Activity> act = new WeakReference<Activity>(SplashActivity.this);
					DialogUtility.showDialogSafely(act, jumpSettings);
				}
				// The step signals completion whether or not it failed, so the setup group is not
				// held up. The permission result resets it for another check. Only coarse location
				// is checked here, although fine location is requested too.
				failed = true;
			}
			notifyCompletion();
		}
		/**
		 * this is the permission routine for the permission step loader
		 */
		protected final void requestPermission() {
			ActivityCompat.requestPermissions(SplashActivity.this,
					new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION},
					REQUEST_LOCATION);
		}
	}
	/**
	 * inner class for processing metadata
	 */
	final class MetadataStep extends Loader.PrerequisiteLoader {
		/**
		 * the observer that waits for the metadata
		 */
		private ContentObserver observer;
		/**
		 * creates the metadata step
		 * @param dependency
		 */
		MetadataStep(Loader dependency) {
			super(dependency);
			status = "Checking Metadata";
		}
		/**
		 * completes when metadata exists, otherwise waits for it
		 */
		@Override
		public final void execute2() {
			Cursor cursor = null;
			// The LIMIT is passed inside the sort order argument. Only a null cursor counts as
			// missing metadata, so an empty result still completes the step.
			if((cursor = resolver.query(SamContract.MetadataColumns.contentUri,
					SamContract.MetadataColumns.projection,
					null, null, "_id ASC LIMIT 1")) != null) {
				cursor.close();
				this.notifyCompletion();
			} else {
				registerObserver();
			}
		}
		/**
		 * waits for the metadata to arrive, closing the app after too many attempts
		 */
		final void registerObserver() {
			observer = new ContentObserver(new Handler()) {
				@Override
				public void onChange(boolean selfChange) {
					// Each observer handles a single change. A fresh one is registered while the
					// metadata is still missing.
					resolver.unregisterContentObserver(this);
					loadAttempts++;
					// loadAttempts is shared by every metadata observer and is zeroed in onCreate.
					// With retryLimit 3, the first three changes re-query and the fourth closes
					// the activity after 600 ms.
					if(loadAttempts > retryLimit) {
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								finish();
							}
						}, 600);
						Toast.makeText(SplashActivity.this,
								"Please restart your app because some basic data not downloaded",
								Toast.LENGTH_SHORT).show();
					} else {
						Cursor cursor = null;
						if((cursor = resolver.query(SamContract.MetadataColumns.contentUri,
								SamContract.MetadataColumns.projection,
								null, null, "_id ASC LIMIT 1")) != null) {
							cursor.close();
							notifyCompletion();
						} else {
							registerObserver();
						}
					}
				}
			};
			resolver.registerContentObserver(SamContract.MetadataColumns.contentUri, true, observer);
		}
	}
}
