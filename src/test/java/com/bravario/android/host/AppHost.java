package com.bravario.android.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.View;
import android.widget.EditText;

import com.bravario.android.R;
import com.bravario.android.SAMApplication;
import com.bravario.android.activity.LoginActivity;
import com.bravario.android.data.provider.QueryService;
import com.bravario.stubserver.StubServer;

import okhttp3.internal.tls.OkHostnameVerifier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

/**
 * Does the host's part that Android does on a device, and no more: starts the stand-in server and
 * points the app at it, launches activities that the app starts, hands the work it enqueues to
 * QueryService, runs the main looper and the app's background threads until they are quiet, gives
 * the device's location, and saves a PNG of the screen.
 */
public final class AppHost {

  private static StubServer server;
  private static final ThreadPoolExecutor ASYNC_TASKS =
      new ThreadPoolExecutor(4, 4, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
  private static final Deque<ActivityController<? extends Activity>> STACK = new ArrayDeque<>();
  private static ServiceController<QueryService> queryService;
  private static final Set<Thread> HOST_THREADS = new HashSet<>();
  private static final Map<Activity, Integer> REQUEST_CODES = new IdentityHashMap<>();
  private static final List<Intent> OUTSIDE = new ArrayList<>();
  private static final Map<String, Intent> ANSWERS = new HashMap<>();
  private static final List<Answer> ANSWERED = new ArrayList<>();

  /** A result of a screen the host plays, for the activity that started it. */
  private record Answer(Activity caller, int requestCode, Intent result) {
  }

  private AppHost() {
  }

  /** Starts the stand-in server once per JVM and points the app's hosts and trust at it. */
  public static synchronized StubServer server() {
    if (server == null) {
      try {
        server = StubServer.start(0);
      } catch (IOException e) {
        throw new IllegalStateException(e);
      }
      // TrustKit takes host names only (localhost among them), not IP addresses.
      String base = "https://localhost:" + server.port() + "/";
      server.setPhotoBaseUrl(base);
      System.setProperty("com.bravario.android.host", base);
      System.setProperty("com.bravario.android.photohost", base);
      System.setProperty("com.bravario.android.geocode", base + "maps/api/geocode/json");
      System.setProperty("javax.net.ssl.trustStore", server.trustStorePath().toString());
      System.setProperty("javax.net.ssl.trustStorePassword", server.keyStorePassword());
      System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
      // Android's default host name verifier checks the certificate's names; the JVM's refuses all.
      HttpsURLConnection.setDefaultHostnameVerifier(OkHostnameVerifier.INSTANCE);
    }
    return server;
  }

  /**
   * A new test's app: its manifest's content providers created (Robolectric creates them only when
   * first asked), no activities, no queued work, the permissions it asks for granted.
   */
  public static void reset() {
    server();
    Application app = RuntimeEnvironment.getApplication();
    try {
      for (ProviderInfo provider : app.getPackageManager().getPackageInfo(app.getPackageName(),
          PackageManager.GET_PROVIDERS).providers) {
        @SuppressWarnings("unchecked")
        Class<? extends ContentProvider> type =
            (Class<? extends ContentProvider>) Class.forName(provider.name);
        Robolectric.buildContentProvider(type).create(provider);
      }
    } catch (ReflectiveOperationException | PackageManager.NameNotFoundException e) {
      throw new IllegalStateException(e);
    }
    // Each test is a new process: the statics the app keeps for its process start empty.
    clearStatic("com.bravario.android.context.SingletonContextHolder", "instance");
    clearStatic("com.bravario.android.data.model.Session", "instance");
    clearStatic("com.bravario.android.activity.LoginActivity", "callbackManager");
    clearStatic("com.bravario.android.activity.LoginActivity", "loginCallback");
    STACK.clear();
    REQUEST_CODES.clear();
    OUTSIDE.clear();
    ANSWERS.clear();
    ANSWERED.clear();
    queryService = null;
    HOST_THREADS.clear();
    HOST_THREADS.addAll(threads());
    // The image loader and the loaders' task pool are one per JVM: their threads, started in an
    // earlier test, are the app's.
    HOST_THREADS.removeIf(thread -> thread.getName().startsWith("uil-pool-")
        || thread.getName().startsWith("ModernAsyncTask #"));
    synchronized (WorkQueueShadow.WORK) {
      WorkQueueShadow.WORK.clear();
    }
    ShadowPausedAsyncTask.overrideExecutor(ASYNC_TASKS);
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA,
        Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
  }

  private static void clearStatic(String type, String field) {
    try {
      java.lang.reflect.Field f = Class.forName(type).getDeclaredField(field);
      f.setAccessible(true);
      f.set(null, null);
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
  }

  /** The device's location, as its GPS would report it. */
  public static void setLocation(double latitude, double longitude) {
    LocationManager manager = (LocationManager)
        RuntimeEnvironment.getApplication().getSystemService(Application.LOCATION_SERVICE);
    for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
      shadowOf(manager).setProviderEnabled(provider, true);
      Location location = new Location(provider);
      location.setLatitude(latitude);
      location.setLongitude(longitude);
      location.setAccuracy(10);
      location.setTime(System.currentTimeMillis());
      location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
      shadowOf(manager).simulateLocation(location);
    }
  }

  /** Starts the app from its launcher entry and runs it until it is quiet. */
  public static Activity launchApp() {
    reset();
    Application app = RuntimeEnvironment.getApplication();
    Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    open(intent);
    // The splash screen stays up for up to 10 seconds on a first start.
    return run(Duration.ofSeconds(15));
  }

  /** Starts the app and opens its login form, as the first screen's "Log in" does. */
  public static LoginActivity openLoginForm() {
    LoginActivity login = (LoginActivity) launchApp();
    login.onLoginClicked(null);
    run();
    return login;
  }

  /** Fills in the login form and taps sign in; the caller runs the app on. */
  public static LoginActivity signIn(String name, String password) {
    LoginActivity login = openLoginForm();
    ((EditText) login.findViewById(R.id.sam__login_edit_username)).setText(name);
    ((EditText) login.findViewById(R.id.sam__login_edit_password)).setText(password);
    login.findViewById(R.id.btn_login_sign_in).performClick();
    return login;
  }

  /**
   * Starts the app and logs in through its login screen as a person would (log in, user name and
   * password, sign in, agree), then runs until quiet; returns the activity on top (home).
   */
  public static Activity logIn(String name, String password) {
    LoginActivity login = signIn(name, password);
    run();
    login.findViewById(R.id.btn_i_agree).performClick();
    return run();
  }

  /** Starts one activity as Android would for this intent, then runs until quiet. */
  public static Activity start(Intent intent) {
    open(intent);
    return run();
  }

  /** The intents the app started for other apps' screens, oldest first. */
  public static List<Intent> outside() {
    return OUTSIDE;
  }

  /**
   * A sign-in service's screen that the host plays (the Facebook SDK's login activity): the app
   * starting it for a result gets this result, as when the person signs in there.
   */
  public static void answer(Class<? extends Activity> activity, Intent result) {
    ANSWERS.put(activity.getName(), result);
  }

  /** Turns the device: the top activity is recreated with its saved state, then runs until quiet. */
  public static Activity rotate() {
    STACK.peek().recreate();
    return run();
  }

  /** The activity on top, or null. */
  public static Activity top() {
    return STACK.isEmpty() ? null : STACK.peek().get();
  }

  /**
   * Runs the main looper (its clock moving on to delayed tasks up to the given time), the work the
   * app enqueues for QueryService, its thread pools and AsyncTasks, and the activities it starts
   * or finishes, until nothing is left to do.
   */
  public static Activity run(Duration clock) {
    long end = SystemClock.uptimeMillis() + clock.toMillis();
    long deadline = System.currentTimeMillis() + 60_000;
    while (System.currentTimeMillis() < deadline) {
      ShadowLooper.idleMainLooper();
      boolean busy = handWork() | followActivities() | backgroundBusy();
      if (!busy) {
        // A pool thread just handed a task (the image loader's) may not have woken yet.
        sleep();
        busy = backgroundBusy();
      }
      if (busy) {
        sleep();
        continue;
      }
      ShadowLooper main = ShadowLooper.shadowMainLooper();
      Duration next = main.getNextScheduledTaskTime();
      if (next.toMillis() == 0 || next.toMillis() > end) {
        if (returnAnswers()) {
          continue;
        }
        break;
      }
      main.runToNextTask();
    }
    return top();
  }

  public static Activity run() {
    return run(Duration.ofSeconds(3));
  }

  private static boolean handWork() {
    List<Intent> work = new ArrayList<>();
    synchronized (WorkQueueShadow.WORK) {
      work.addAll(WorkQueueShadow.WORK);
      WorkQueueShadow.WORK.clear();
    }
    if (work.isEmpty()) {
      return false;
    }
    // As on a device, the service lives while it has work and is destroyed once its queue is
    // empty, so the next work meets a new instance (QueryService keeps the session it first saw).
    queryService = Robolectric.buildService(QueryService.class).create();
    for (Intent intent : work) {
      queryService.get().onHandleWork(intent);
    }
    // A JobIntentService stops once its queue is empty (its job finishes); the next work gets a
    // new service, which reads the session anew.
    queryService.destroy();
    queryService = null;
    return true;
  }

  /** The app's pools have queued work, or a thread it started (pooled or its own) is running. */
  private static boolean backgroundBusy() {
    ThreadPoolExecutor requests = ((SAMApplication) RuntimeEnvironment.getApplication())
        .getDataProvider().executor;
    if (busy(requests) || busy(ASYNC_TASKS)) {
      return true;
    }
    for (Thread thread : threads()) {
      Thread.State state = thread.getState();
      // The renderer's own thread (native graphics) always runs.
      if (!HOST_THREADS.contains(thread) && thread != Thread.currentThread()
          && !thread.getName().equals("RenderThread")
          && (state == Thread.State.RUNNABLE || state == Thread.State.BLOCKED)) {
        return true;
      }
    }
    return false;
  }

  private static List<Thread> threads() {
    ThreadGroup root = Thread.currentThread().getThreadGroup();
    while (root.getParent() != null) {
      root = root.getParent();
    }
    Thread[] threads = new Thread[root.activeCount() + 16];
    return Arrays.asList(threads).subList(0, root.enumerate(threads));
  }

  private static boolean busy(ThreadPoolExecutor executor) {
    return executor != null && (executor.getActiveCount() > 0 || !executor.getQueue().isEmpty());
  }

  private static boolean followActivities() {
    boolean changed = false;
    ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
    Intent next;
    Activity caller = top();
    while ((next = application.getNextStartedActivity()) != null) {
      ShadowActivity.IntentForResult forResult =
          caller == null ? null : shadowOf(caller).getNextStartedActivityForResult();
      Intent answer = next.getComponent() == null ? null : ANSWERS.get(next.getComponent().getClassName());
      if (answer != null) {
        ANSWERED.add(new Answer(caller, forResult.requestCode, answer));
        continue;
      }
      open(next);
      if (forResult != null && forResult.requestCode >= 0) {
        REQUEST_CODES.put(top(), forResult.requestCode);
      }
      changed = true;
    }
    while (!STACK.isEmpty() && STACK.peek().get().isFinishing()) {
      ActivityController<? extends Activity> finished = STACK.pop();
      finished.pause().stop().destroy();
      if (!STACK.isEmpty()) {
        // The caller of startActivityForResult gets the results before it resumes.
        Integer requestCode = REQUEST_CODES.remove(finished.get());
        if (requestCode != null) {
          shadowOf(STACK.peek().get()).callOnActivityResult(requestCode,
              shadowOf(finished.get()).getResultCode(), shadowOf(finished.get()).getResultIntent());
        }
        returnAnswers();
        STACK.peek().restart().resume();
      }
      changed = true;
    }
    return changed;
  }

  /**
   * The screens the host plays return their results once the app is quiet (the person signs in at
   * their pace), to a caller that is on top; one that another screen covers gets them when it is
   * back, after that screen's own.
   */
  private static boolean returnAnswers() {
    boolean answered = false;
    for (Answer answer : new ArrayList<>(ANSWERED)) {
      if (answer.caller() == top() && ANSWERED.remove(answer)) {
        shadowOf(top()).callOnActivityResult(answer.requestCode(), Activity.RESULT_OK, answer.result());
        answered = true;
      }
    }
    return answered;
  }

  private static void open(Intent intent) {
    ComponentName component = intent.getComponent();
    if (component == null) {
      component = intent.resolveActivity(RuntimeEnvironment.getApplication().getPackageManager());
    }
    if (component == null) {
      // Another app's screen (a chooser, the store, a browser): kept for the test to see.
      OUTSIDE.add(intent);
      return;
    }
    if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
      while (!STACK.isEmpty()) {
        STACK.pop().pause().stop().destroy();
      }
    }
    if (!STACK.isEmpty()) {
      STACK.peek().pause().stop();
    }
    try {
      @SuppressWarnings("unchecked")
      Class<? extends Activity> type =
          (Class<? extends Activity>) Class.forName(component.getClassName());
      STACK.push(Robolectric.buildActivity(type, intent).setup());
    } catch (ClassNotFoundException e) {
      throw new IllegalStateException(e);
    }
  }

  /** Saves the top activity's screen as target/NAME.png. */
  public static File screenshot(String name) {
    View view = top().getWindow().getDecorView();
    Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
    view.draw(new Canvas(bitmap));
    File file = new File("target", name + ".png");
    try (FileOutputStream out = new FileOutputStream(file)) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
    return file;
  }

  private static void sleep() {
    try {
      Thread.sleep(10);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }
}
