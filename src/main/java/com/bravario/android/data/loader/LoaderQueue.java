/*
 * Drives a list of loaders from a Handler by polling: each round starts any loader not yet
 * started, checks whether all are done, and adapts the delay before the next round. Polling begins
 * in the constructor and stops itself after several idle rounds, and enqueue restarts it if it has
 * stopped. When enabled and a SplashActivity is set, it also shows a dialog listing the queue that
 * is refreshed every round.
 */
package com.bravario.android.data.loader;

import android.app.Activity;
import android.app.Dialog;
import android.os.Build;
import android.os.Handler;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListView;

import com.bravario.android.R;
import com.bravario.android.activity.SplashActivity;

import java.util.ArrayList;

public final class LoaderQueue {

    public boolean dialogAllowed;

    private final String logTag;
    public boolean enabled;
    private Activity activity;
    Dialog dialog;
    ArrayList<Loader> queue;
    Handler handler;
    Runnable pollTask;
    LoaderListAdapter listAdapter;

    /**
     * The first poll is posted at once, so an empty queue goes idle and stops polling after a few
     * rounds unless loaders are added.
     */
    public LoaderQueue() {
        logTag = "ToastyLoader";

        dialogAllowed = false;
        enabled = false;

        queue = new ArrayList<>();
        handler = new Handler();
        pollTask = new PollRunnable();
        handler.post(pollTask);
    }

    /**
     * Adds a loader to the queue and makes sure polling is running.
     */
    public final void enqueue(Loader loader) {
        queue.add(loader);

        if (listAdapter != null) {
            listAdapter.notifyDataSetChanged();
        }

        // showDialog may return without creating one, so each later enqueue tries again.
        if (dialog == null) {
            showDialog();
        }

        // pollTask is null only after StopPolling, so this restarts polling with a fresh interval
        // and idle count.
        if (pollTask == null) {
            pollTask = new PollRunnable();
            handler.post(pollTask);
        }
    }

    private void showDialog() {

        if (activity == null) {
            return;
        }

        if (activity.isFinishing()) {
            return;
        }

        if (Build.VERSION.SDK_INT >= 17) {
            if (activity.isDestroyed()) {
                return;
            }
        }

        // Besides a live activity, the dialog needs a SplashActivity and enabled set.
        if (!(activity instanceof SplashActivity)) {
            return;
        }

        if (!enabled) {
            return;
        }

        final Activity currentActivity = activity;
        final Dialog dialog = new Dialog(currentActivity);
        dialog.setCanceledOnTouchOutside(false);

        Window window = dialog.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.requestFeature(Window.FEATURE_NO_TITLE);
        window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        window.getAttributes().gravity = Gravity.TOP | Gravity.RIGHT;
        dialog.setContentView(R.layout.dialog_loader_queue);

        // Configure list view
        ListView listView = (ListView) dialog.findViewById(R.id.queued_loaders_list_view);
        // The adapter wraps the same queue list, so loaders added by enqueue show up once the
        // adapter is notified.
        listAdapter = new LoaderListAdapter(currentActivity, queue);
        listView.setAdapter(listAdapter);

        dialog.show();

        this.dialog = dialog;
    }

    final class PollRunnable implements Runnable {

        private int interval = 500;
        private int maxIdleRounds = 2;
        private int idleRounds = 0;

        @Override
        public final void run() {

            boolean allStarted = true;
            // A loader whose start returns false stays unstarted and is retried the next round.
            for (Loader loader : queue) {
                if (!loader.isStarted()) {
                    loader.start();
                    allStarted = false;
                }
            }

            if (allStarted) {
                // All loaders have been started

                boolean allDone = true;
                for (Loader loader : queue) {
                    if (!loader.isDone()) {
                        allDone = false;
                        break;
                    }
                }

                // The delay is truncated to an int each time: from 500 ms, rounds with work in
                // progress give 575, 661, then 760, which is capped at 750.
                if (!allDone) {
                    // Work is still going on; Keep habit of polling
                    interval *= 1.15f;

                    if (interval > 750) {
                        interval = 750;
                    }
                } else {
                    // Wait a bit to see if more loaders will be added...
                    interval = 750;

                    // Count number of times it went idle.
                    idleRounds++;

                    // Counted over the life of this runnable; with maxIdleRounds at 2, polling
                    // stops on the third round that finds everything done.
                    if (idleRounds > maxIdleRounds) {
                        // Enough idling, wrap it up.
                        new StopPolling().run();
                        return;
                    }
                }
            } else {
                // Poll faster...
                interval *= 0.9f;

                // Rounds that still had to start loaders shrink the delay, from 500 to 450, 405,
                // 364 and so on, down to 250 ms.
                if (interval < 250) {
                    interval = 250;
                }
            }

            if (dialog != null && dialog.isShowing()) {
                if (listAdapter != null) {
                    listAdapter.notifyDataSetChanged();
                }
            }

            handler.postDelayed(this, interval);
        }
    }

    final class StopPolling implements Runnable {

        @Override
        public final void run() {

            // A null token removes every pending callback and message on this handler, and
            // clearing pollTask lets enqueue start a new poll.
            handler.removeCallbacksAndMessages(null);
            pollTask = null;
        }
    }
}
