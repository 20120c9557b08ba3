/*
 * Fetches profiles for a list of names in batches of BATCH_PREFETCH, enqueuing one QueryService
 * request per name. The next batch starts only after uri has been notified once for each request
 * of the current batch. A ContentObserver counts those notifications down through pending; cancel
 * stops further batches and unregisters it. While each later batch loads, the full photos of
 * earlier stored profiles are preloaded through ImageLoader, but only while batchStart is at most
 * MAX_PREFETCH.
 */
package com.bravario.android.data.provider;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.ResultReceiver;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.bravario.android.data.model.Profile;
import com.bravario.android.profile.ProfileStore;

public final class ProfilePrefetcher {
    protected final Context context;
    protected final String[] ids;
    protected final ResultReceiver receiver;
    protected final ContentResolver resolver;
    protected final Uri uri;
    protected ContentObserver observer;
    protected boolean cancelled = false;
    /**
     * Notifications still awaited before the next batch starts. This count is added to in
     * loadBatch and lowered in the observer's onChange.
     */
    protected int pending = 0;

    public static final int MAX_PREFETCH   = 100;
    public static final int BATCH_PREFETCH = 10;

    public ProfilePrefetcher(Context context, ResultReceiver receiver, String[] ids, Uri uri) {
        this.context = context;
        this.resolver = context.getContentResolver();
        this.receiver = receiver;
        this.ids = ids;
        this.uri = uri;
    }

    public final void cancel() {
        this.cancelled = true;

        if (this.observer != null)
            this.resolver.unregisterContentObserver(this.observer);
    }

    /**
     * A list shorter than one batch first triggers one notification per empty slot, for example 4
     * names give 6 notifications. The first batch then loads unless the list is empty or cancel
     * was called.
     */
    public final void start() {
        // one change notification for every slot a short list leaves empty
        if (this.ids.length < BATCH_PREFETCH) {
            for (int i = BATCH_PREFETCH - this.ids.length; i > 0; i--) {
                this.resolver.notifyChange(this.uri, null);
            }
        }

        if (this.ids.length > 0 && !this.cancelled)
            loadBatch(0);
    }

    /**
     * Example with 25 names: batch 0-10 registers an observer with pending 10 and nextStart 10,
     * and batch 10-20 does the same. Batch 20-25 registers none, because no names remain after it.
     */
    protected final void loadBatch(final int batchStart) {
        int batchEnd = batchStart + BATCH_PREFETCH;

        // not enough items remaining for batch
        if (batchEnd > this.ids.length)
            batchEnd = this.ids.length;

        if (this.ids.length > batchEnd) {
            this.pending += batchEnd - batchStart;

            if (!this.cancelled) {
                final int nextStart = batchEnd;

                // The no-argument Handler binds to the Looper of the calling thread, so onChange
                // and the next loadBatch run on that thread.
                this.observer = new ContentObserver(new Handler()) {
                    @Override
                    public final void onChange(boolean selfChange) {
                        super.onChange(selfChange);
                        ProfilePrefetcher.this.pending--;

                        if (ProfilePrefetcher.this.pending == 0) {
                            ProfilePrefetcher.this.resolver.unregisterContentObserver(this);

                            if (!ProfilePrefetcher.this.cancelled)
                                ProfilePrefetcher.this.loadBatch(nextStart);
                        }
                    }
                };

                // the next batch starts once every request of this batch has notified the uri
                this.resolver.registerContentObserver(this.uri, false, this.observer);
            }
        } else {
            // The last batch drops the observer left by the previous batch, so nothing waits on
            // further notifications.
            if (this.observer != null)
                this.resolver.unregisterContentObserver(this.observer);

            this.observer = null;
        }

        // preload the full photos of the previous batch
        if (batchStart > 0 && batchStart <= MAX_PREFETCH) {
            for (int i = batchStart - BATCH_PREFETCH; i <= batchStart; i++) {
                Profile localProfile = ProfileStore.loadProfile(this.context, this.ids[i], false, true);

                if (localProfile == null || localProfile.getFullPhoto() == null)
                    continue;

                ImageLoader.getInstance().loadImage(localProfile.getFullPhoto().toString(), (ImageLoadingListener) null);

                if (this.cancelled)
                    break;
            }
        }

        for (int i = batchStart; i < batchEnd; i++) {
            // Each request is a type 3 query on uri, naming one profile through the profileName
            // extra. The loop stops early once cancelled.
            Intent intent = SamProvider.createIntent(this.receiver, this.context, 3, this.uri);
            intent.putExtra("profileName", this.ids[i]);

            QueryService.enqueue(this.context, intent);

            if (this.cancelled)
                break;
        }
    }
}
