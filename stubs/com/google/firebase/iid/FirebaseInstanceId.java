// Stand-in for Firebase instance id (com.google.firebase.iid, not served here): makes an instance id and a push token on this device and keeps them.
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.FirebaseApp;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * The id and token are made on first use and kept in shared preferences until
 * {@link #deleteInstanceId()}; the next {@link #getInstanceId()} then makes new ones. There is no
 * messaging server here: the token only names this installation to the app's own server.
 */
public class FirebaseInstanceId {
    private static final String PREFS = "com.google.firebase.iid.standin";
    private static final String KEY_ID = "id";
    private static final String KEY_TOKEN = "token";
    private static FirebaseInstanceId instance;

    private final Context context;
    private final Executor worker = Executors.newSingleThreadExecutor();
    private final SecureRandom random = new SecureRandom();

    private FirebaseInstanceId(FirebaseApp app) {
        this.context = app.getApplicationContext();
    }

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId(FirebaseApp.getInstance());
        }
        return instance;
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private String randomString(int bytes) {
        byte[] data = new byte[bytes];
        random.nextBytes(data);
        return Base64.encodeToString(data, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    /** The id of this installation, made on first use. */
    public synchronized String getId() {
        String id = prefs().getString(KEY_ID, null);
        if (id == null) {
            id = randomString(8);
            prefs().edit().putString(KEY_ID, id).commit();
        }
        return id;
    }

    private synchronized InstanceIdResult currentResult() {
        final String id = getId();
        String token = prefs().getString(KEY_TOKEN, null);
        if (token == null) {
            token = id + ":APA91b" + randomString(100);
            prefs().edit().putString(KEY_TOKEN, token).commit();
        }
        final String keptToken = token;
        return new InstanceIdResult() {
            @Override
            public String getId() {
                return id;
            }

            @Override
            public String getToken() {
                return keptToken;
            }
        };
    }

    /** Completes off the main thread; success listeners run on the main looper. */
    public Task<InstanceIdResult> getInstanceId() {
        final TaskCompletionSource<InstanceIdResult> source = new TaskCompletionSource<>();
        worker.execute(new Runnable() {
            @Override
            public void run() {
                source.setResult(currentResult());
            }
        });
        return source.getTask();
    }

    /** Forgets the id and its token. Blocking, so it must not run on the main thread. */
    public void deleteInstanceId() throws IOException {
        if (Looper.getMainLooper() == Looper.myLooper()) {
            throw new IOException("MAIN_THREAD");
        }
        synchronized (this) {
            prefs().edit().clear().commit();
        }
    }
}
