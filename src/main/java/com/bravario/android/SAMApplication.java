/*
 * Application subclass that wires up crash reporting, network security config, image loading,
 * session, data hub and sync account in onCreate, then acts as a shared holder for app-wide
 * helpers. It lazily creates the analytics tracker, loader queue and request executor, and saves
 * search criteria to a private preferences file. verifyDatabase logs the user out when the content
 * provider reports its data gone. updateLifecycleState tracks foreground and background: a pause
 * arms a 5-second timer that marks the app backgrounded, and a resume cancels it and refreshes
 * last-online and GPS. The rate-nag flag set by markPending is consumed 30 seconds after a
 * qualifying activity is created.
 */
package com.bravario.android;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Handler;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.datatheorem.android.trustkit.TrustKit;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.bravario.android.activity.ByChanceGalleryActivity;
import com.bravario.android.activity.ConversationActivity;
import com.bravario.android.activity.MessagesActivity;
import com.bravario.android.data.asynctask.DataHub;
import com.bravario.android.data.loader.LoaderQueue;
import com.bravario.android.data.model.Profile;
import com.bravario.android.data.model.SearchCriteria;
import com.bravario.android.data.model.Session;
import com.bravario.android.data.provider.RequestExecutor;
import com.bravario.android.data.provider.SamContract;
import com.bravario.android.data.provider.SyncAccountManager;
import com.bravario.android.data.provider.PhotoFaceIndex;
import com.bravario.android.util.AppHelper;
import com.bravario.android.util.AppLog;
import com.bravario.android.util.GpsUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.squareup.leakcanary.LeakCanary;

import io.fabric.sdk.android.Fabric;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

public class SAMApplication extends MultiDexApplication {
  private static final String TAG = "SAMApplication";
  /**
   * Set in onCreate, so getAppContext returns null before then.
   */
  private static Context appContext;

  // time zone set to static value, as we don't have access to the profile here.
  public static String timeZoneOffset = "-0600";

  /**
   * 1 at start, 3 while in the foreground, 4 once the background timer fires; the resume path and
   * the timer task both write it while holding this object's lock.
   */
  protected int lifecycleState = 1;
  /**
   * Set on pause to the moment the background task is due, and reset to 0 on a resume that changes
   * state.
   */
  protected long pauseTime = 0;
  /**
   * Set by markPending; cleared by clearPending, by onCreate and by the delayed runnable once the
   * nag is shown.
   */
  protected boolean rateNagPending = false;
  /**
   * A Timer runs its tasks on its own named thread, so the background task runs off the main
   * thread.
   */
  protected Timer lifecycleTimer = new Timer("lifecycleTimer");
  /**
   * At most one pending background task: each pause replaces it, and a resume cancels it and sets
   * it to null.
   */
  protected TimerTask backgroundTask;

  /**
   * Plain HashMap with no locking, created on first use by getExtra or putExtra.
   */
  @Deprecated
  protected HashMap<String, String> keyValues;

  /**
   * Created on first call to getDataProvider.
   */
  RequestExecutor provider;
  private Tracker tracker;
  private LoaderQueue loaderQueue;

  /** recording google analytics data */
  public final synchronized Tracker getTracker() {
    // The method is synchronized so the tracker is built only once. The first call creates it,
    // sends hits stored locally, and sets SDK level, codebase and a hard-coded app version, which
    // the tracker then attaches to the hits it sends.
    if (tracker == null) {
      GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
      tracker = analytics.newTracker(getString(R.string.global_tracker)); // Initialize a Tracker instance to record activities.

      analytics.dispatchLocalHits();

      Tracker t = tracker;
      t.set("Android version", Integer.toString(Build.VERSION.SDK_INT));
      t.set("Codebase", "Android");
      t.set("App version",
        Integer.toString(1011084));
    }
    return tracker;
  }

  public final LoaderQueue getLoaderQueue() {
    // Not synchronized; onCreate calls this, so the queue already exists once startup is done, and
    // it starts enabled.
    if (loaderQueue == null) {
      loaderQueue = new LoaderQueue();
      loaderQueue.enabled = true;
    }
    return loaderQueue;
  }

  public final void sendFeedback(Activity activity) {
    Intent intent = new Intent(Intent.ACTION_SEND);
    // The message/rfc822 type limits the chooser to apps that handle email.
    intent.setType("message/rfc822");
    String targetEmail =
      getString(R.string.sam_feedback_target);
    intent.putExtra(Intent.EXTRA_EMAIL, new String[]{targetEmail});
    String subject =
      getString(R.string.sam_feedback_default_subject, AppHelper.getFeedbackDetails(this));
    intent.putExtra(Intent.EXTRA_SUBJECT, subject);

    try {
      String m = getString(R.string.sam_feedback_to_name);
      // When no app can take the intent, the ActivityNotFoundException is caught and a toast is
      // shown.
      activity.startActivity(Intent.createChooser(intent, m));
    } catch (ActivityNotFoundException ignored) {
      String s = getString(R.string.sam_feedback_no_activity);
      Toast.makeText(SAMApplication.this, s, Toast.LENGTH_SHORT).show();
    }
  }

  /**
   * onCreate uses these options as the image loader default; callers can add settings to the
   * returned builder before build().
   */
  public static DisplayImageOptions.Builder createImageOptionsBuilder() {
    DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
    builder.cacheInMemory(true);
    builder.cacheOnDisk(true);
    return builder;
  }

  public final void saveSearchCriteria(com.bravario.android.data.model.SearchCriteria searchCriteria) {
    String file = "preferences_search";
    // The keys here must match those read in loadSearchCriteria.
    SharedPreferences prefs = getSharedPreferences(file, Context.MODE_PRIVATE);

    SharedPreferences.Editor editor = prefs.edit();
    editor.putInt("search_gender", searchCriteria.getGender());
    editor.putInt("search_interested_in", searchCriteria.getInterestedIn());
    editor.putInt("search_age_from", searchCriteria.getAgeFrom());
    editor.putInt("search_age_to", searchCriteria.getAgeTo());
    editor.putBoolean("search_require_photo", searchCriteria.getRequirePhoto());
    editor.putInt("search_distance", searchCriteria.getDistance());
    // commit writes synchronously, so the caller waits until the write finishes.
    editor.commit();
  }

  public final SearchCriteria loadSearchCriteria() {
    String file = "preferences_search";
    SharedPreferences prefs = getSharedPreferences(file, Context.MODE_PRIVATE);

    // Any key not yet saved falls back to the value of a default-constructed SearchCriteria, so a
    // fresh install returns the defaults.
    com.bravario.android.data.model.SearchCriteria defaults = new com.bravario.android.data.model.SearchCriteria();

    return new com.bravario.android.data.model.SearchCriteria(
      prefs.getInt("search_gender", defaults.getGender()),
      prefs.getInt("search_interested_in", defaults.getInterestedIn()),
      prefs.getInt("search_age_from", defaults.getAgeFrom()),
      prefs.getInt("search_age_to", defaults.getAgeTo()),
      prefs.getBoolean("search_require_photo", defaults.getRequirePhoto()),
      prefs.getInt("search_distance", defaults.getDistance()));
  }

  public final boolean verifyDatabase() {
    // The provider answers this command URI with a cursor whose first column in the first row is 1
    // when its data is gone.
    final Cursor c = getContentResolver().query(SamContract.CommandUris.allGoneUri,
      null, null, null, null);
    // A null cursor is logged with a stack trace but still counts as a valid database.
    if (c == null) {
      AppLog.logError(TAG, "Database sanity state cursor is null, but we'll assume it is sane.",
        new IllegalStateException());
      return true;
    }
    c.moveToFirst();
    final boolean databaseGone = c.getInt(0) == 1;

    if (databaseGone) {
      // When the data is gone, a delete on the same URI goes to the provider and the session is
      // logged out, and the method then returns false.
      getContentResolver().delete(SamContract.CommandUris.allGoneUri, null, null);
      Session.logout();
    }
    c.close();
    return !databaseGone;
  }

  @Deprecated
  public final void updateLifecycleState(Activity activity, int newState) {
    switch (newState) {
      case 4: // paused
        // Example: a pause at 1000 ms sets 6000, when the background task is due.
        pauseTime = System.currentTimeMillis() + 5000;
        // Cancelling the earlier task means two pauses in a row restart the 5-second wait from the
        // later one.
        if(backgroundTask != null) backgroundTask.cancel();
        backgroundTask = new TimerTask() {
          @Override
          public void run() {
            synchronized (SAMApplication.this) {
              lifecycleState = 4;
              AppLog.logDebug(TAG, "- - In background - -", null);
            }
          }
        };
        // If no resume cancels it within 5000 ms, the task sets lifecycleState to 4 on the timer
        // thread.
        lifecycleTimer.schedule(backgroundTask, 5000);
        break;

      case 1: // created
        // Activities that are not FragmentActivity, and the gallery, messages and conversation
        // screens, skip both prompts.
        if (!(activity instanceof FragmentActivity) ||
          activity instanceof ByChanceGalleryActivity
          || activity instanceof MessagesActivity
          || activity instanceof ConversationActivity) {
          return;
        } else {
          FragmentActivity casted = (FragmentActivity) activity;
          AppHelper.showGaPrompt(casted.getSupportFragmentManager(), activity);
          if (rateNagPending) {
            // The weak reference keeps the 30-second callback from holding a closed activity in
            // memory.
            final WeakReference<FragmentActivity> activityRef = new WeakReference<>(casted);
            // new Handler() binds to the calling thread's Looper, so this path must run on a
            // thread that has one, such as the main thread.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
              @Override
              public void run() {
                FragmentActivity activity = activityRef.get();

                // only acts on API 17+, where isDestroyed() is available
                if (activity == null
                  || activity.isFinishing()
                  || Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1
                  || activity.isDestroyed()) {
                  return;
                } else if (rateNagPending) {
                  activity.getSupportFragmentManager();
                  AppHelper.maybeShowRateNag(activity);
                  rateNagPending = false;
                }
              }
            }, 30000);
          }
        }
        break;

      case 3: // resumed
        // If the task already ran, state is 4, so the block below treats this as a return to the
        // foreground.
        TimerTask task = this.backgroundTask;
        if (task != null) task.cancel();
        this.backgroundTask = null;
        boolean resume = false;
        synchronized (this) {
          // Only a change into state 3 counts, so repeated resumes while in the foreground do
          // nothing; the first resume after start counts because the state begins at 1.
          if (this.lifecycleState != 3) {
            resume = true;
            this.lifecycleState = 3;
            pauseTime = 0;
          }
        }
        if (resume) {
          Session session = Session.getInstance();

          AppLog.logDebug(TAG, "= = In foreground = =", null);
          // Last-online and background GPS updates are sent only for a logged-in session.
          if (session.isLoggedIn()) {
            Profile.updateLastOnline(this);
            GpsUtil.requestBackgroundUpdate(this);
          }
        }
        break;
    }
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Set first so that getAppContext works for the setup steps below.
    appContext = this;

    MultiDex.install(this);
    LeakCanary.install(this);
    TrustKit.initializeWithNetworkSecurityConfiguration(this);
    Fabric.with(this, new Crashlytics());

    // This property makes Java networking prefer IPv4 addresses over IPv6.
    System.setProperty("java.net.preferIPv6Addresses", "false");

    TimeZone timeZone = TimeZone.getTimeZone("EST5EDT");
    // getOffset returns milliseconds, and dividing by 10, 60 and 60 gives the hhmm form. Example:
    // EST is -18,000,000 ms, which becomes -500, and abs with the "-0" prefix gives "-0500"; EDT
    // (-14,400,000 ms) gives "-0400".
    int offset = timeZone.getOffset((Calendar.getInstance()).getTime().getTime()) / 10 / 60 / 60;
    timeZoneOffset = "-0" + Math.abs(offset);

    rateNagPending = false;

    ImageLoader instance = ImageLoader.getInstance();
    ImageLoaderConfiguration.Builder builder = new ImageLoaderConfiguration.Builder(this);
    builder.defaultDisplayImageOptions(createImageOptionsBuilder().build());
    ImageLoaderConfiguration configuration = builder.build();
    // Initialised before any activity can ask the singleton to display an image.
    instance.init(configuration);

    Session.init(this);

    final Context context = this;
    DataHub.init(this);

    SyncAccountManager.init(context);
    // Registers the sync account only after SyncAccountManager.init has received the context.
    SyncAccountManager.addSyncAccount();

    getLoaderQueue();
  }

  public final RequestExecutor getDataProvider() {
    // Not synchronized; created on first call and then reused.
    if (provider == null) provider = new RequestExecutor();
    return provider;
  }

  @Override
  public void onLowMemory() {
    AppLog.logInfo(TAG, "OS-triggered memory release.");
    super.onLowMemory();
    // Frees SQLite memory, refreshes the photo face index, drops in-memory cached images and asks
    // for finalization and GC; any exception is logged and not rethrown.
    try {
      AppLog.logInfo(TAG, "Hitting out-of-memory panic button!");
      SQLiteDatabase.releaseMemory();
      PhotoFaceIndex.getInstance(this).refresh();
      ImageLoader uil = ImageLoader.getInstance();
      uil.clearMemoryCache();
      System.runFinalization();
      Runtime.getRuntime().gc();
      System.gc();
    } catch (Exception e) {
      AppLog.logError(TAG, "Couldn't release memory?", e);
    }
  }

  @Deprecated
  public final String getExtra(String key) {
    // Returns null for a key that was never stored.
    if (keyValues == null) keyValues = new HashMap<>();
    return keyValues.get(key);
  }

  @Deprecated
  public final void putExtra(String key, String value) {
    if (keyValues == null) keyValues = new HashMap<>();
    keyValues.put(key, value);
  }

  public final void markPending() {
    // The next qualifying activity creation schedules the rate nag.
    rateNagPending = true;
  }

  public final void clearPending() {
    rateNagPending = false;
  }

  public final boolean isPending() {
    return rateNagPending;
  }

  public static Context getAppContext() {
    return appContext;
  }
}
