/*
 * Loads images from the web into ImageViews through one shared instance that holds an in-memory
 * bitmap cache. fetchImageForImageView works out the target size and rewrites the image URL to ask
 * the server for that size. It then either sets a cached bitmap straight away or starts a
 * Downloader task. The URL is stored as the view's tag, and the task sets its result only while
 * the tag still equals its URL, so a view that has since been given another URL keeps the newer
 * image. Downloads run on a background thread, show a placeholder animation meanwhile, and retry
 * only when no HTTP response was received.
 */
package com.bravario.android.data.provider;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.google.analytics.tracking.android.EasyTracker;
import com.bravario.android.data.cache.LruSimpleBitmapCache;
import com.bravario.android.data.cache.SimpleBitmapCache;
import com.bravario.android.util.ImageUtil;
import com.bravario.android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WebImageLoader {

    private static final String TAG = "SAM" + WebImageLoader.class.getSimpleName();

    /**
     * Size arguments: SIZE_DEFAULT leaves the URL unresized, and SIZE_IMAGEVIEW takes the view's
     * current width or height.
     */
    public static final int SIZE_DEFAULT = -2;
    public static final int SIZE_IMAGEVIEW = -1;

    protected static final int SIZE_MINIMUM = 300;

    /**
     * Shared instance; its cache is built from the Context passed to the first getInstance call.
     */
    private static WebImageLoader instance;

    protected SimpleBitmapCache simpleBitmapCache;
    protected Pattern cachedImagePattern;


    protected WebImageLoader(SimpleBitmapCache simpleBitmapCache) {
        this.simpleBitmapCache = simpleBitmapCache;
        // Matches file names such as photoface_123_40_40.jpg, ignoring case; group 1 is the image
        // id used when rebuilding the URL.
        cachedImagePattern = Pattern.compile("photoface_([0-9]+)_([0-9]+)_([0-9]+)\\..+", Pattern.CASE_INSENSITIVE);
    }

    /**
     * Synchronized so two threads cannot both create the instance; contexts passed on later calls
     * are ignored.
     */
    public synchronized static WebImageLoader getInstance(final Context ctx) {
        if (instance == null) {
            instance = new WebImageLoader(new LruSimpleBitmapCache(ctx));
        }
        return instance;
    }

    /**
     * Must run on the UI thread, since it reads and changes the view and may start an AsyncTask.
     */
    public void fetchImageForImageView(final ImageView imageView, URL url,
                                              int width, int height, ImageView.ScaleType scaleType) {
        if (scaleType == null) {
            scaleType = ImageView.ScaleType.CENTER_CROP;
        }
        if (imageView == null) {
            Log.w(TAG, "imageView doesn't exist!", new Exception());
        } else {
            // A view that has not been laid out yet reports 0 here, which leads to the size-zero
            // branch below.
            if (width == SIZE_IMAGEVIEW) {
                width = imageView.getWidth();
            }

            if (height == SIZE_IMAGEVIEW) {
                height = imageView.getHeight();
            }
        }

        if (url == null) {
            Log.w(TAG, "No URL to load!", new Exception());
        }

        // Zero in either dimension skips resizing, and SIZE_DEFAULT in either dimension also keeps
        // the URL as given.
        if (width != 0 && height != 0) {
            if (width != SIZE_DEFAULT && height != SIZE_DEFAULT) {
                // Asks for 25% more pixels than requested, truncated back to int, so 200 becomes
                // 250 and 101 becomes 126.
                width *= 1.25;
                height *= 1.25;
                try {
                    if (url != null) {
                        url = modifyUrlForDimensions(url, width, height);
                    }
                } catch (MalformedURLException e) {
                    Log.w(TAG, "Invalid URL " + url, e);
                    // A URL that cannot be rebuilt is dropped, so nothing is loaded into this
                    // view.
                    url = null;
                }
            }
        } else {
            Log.w(TAG, "Size is zero, defaulting!");
        }

        if (imageView != null && url != null) {
            // The tag marks which URL this view now expects, and Downloader.onPostExecute compares
            // against it.
            imageView.setTag(url);
            if (!isBitmapCached(url)) {
                new Downloader(imageView, url, scaleType).execute();
            } else {
                imageView.setScaleType(scaleType);
                imageView.setImageBitmap(getBitmapFromCache(url));
            }
        }
    }

    public void clearCache() {
        simpleBitmapCache.clear();
    }

    //region ## Non-public API ##

    private boolean isBitmapCached(URL url) {
        return simpleBitmapCache != null && simpleBitmapCache.contains(url);
    }

    private Bitmap getBitmapFromCache(URL url) {
        return (Bitmap) simpleBitmapCache.get(url);
    }

    /**
     * Rewrites only two URL forms. One already has a width parameter and keeps its id parameter;
     * the other has a last path segment matching cachedImagePattern and keeps the captured id. Any
     * other URL is returned unchanged.
     */
    protected URL modifyUrlForDimensions(URL source, final int width, final int height)
            throws MalformedURLException {
        Uri uri = Uri.parse(source.toString());
        if (uri.getQueryParameter("width") != null) {
            source = createNewURL(source, uri.getQueryParameter("id"),
                    Integer.toString(width), Integer.toString(height));
        } else if (uri.getLastPathSegment() != null) {
            Matcher m = cachedImagePattern.matcher(uri.getLastPathSegment());
            if (m.matches()) {
                String idSegment = m.group(1);
                source = createNewURL(source, idSegment,
                        Integer.toString(width), Integer.toString(height));
            }
        }
        return source;
    }

    protected URL createNewURL(URL source, final String id, final String width,
                                       final String height)
            throws MalformedURLException {
        URL newURL = new URL(String.format("%1$s://%2$s/Image.ashx?id=%3$s&width=%4$s&height=%5$s&diskCache=1&findFace=1",
                source.getProtocol(),
                source.getHost(),
                id,
                width,
                height));
        return newURL;
    }

    private void setBitmapIntoCache(final Bitmap bitmap, final URL url) {
        // Does nothing when no cache is set.
        if (simpleBitmapCache != null) {
            simpleBitmapCache.put(url, bitmap);
        }
    }

    //endregion

    private class Downloader extends AsyncTask<Void, Void, Bitmap> {

        /**
         * DEFAULT_ATTEMPTS counts all tries including the first, and SLEEP_TIME is the pause
         * between them in milliseconds.
         */
        protected static final int DEFAULT_ATTEMPTS = 3;
        protected static final long SLEEP_TIME = 1000;

        private static final String TAG = "SAMDownloader";

        protected Context ctx;
        /**
         * Weak so a pending download does not keep a discarded view in memory.
         */
        protected WeakReference<ImageView> imageViewRef;
        protected URL url;
        protected ImageView.ScaleType finalScaleType;

        public Downloader(final ImageView imageView, final URL url,
                          final ImageView.ScaleType scaleType) {
            // Runs on the calling thread: shows the system download icon centred and starts its
            // animation by posting the AnimationDrawable, which is a Runnable, to the view.
            ctx = imageView.getContext();
            imageViewRef = new WeakReference<ImageView>(imageView);
            this.url = url;
            finalScaleType = scaleType;
            imageView.setScaleType(ImageView.ScaleType.CENTER);
            imageView.setImageResource(android.R.drawable.stat_sys_download);
            final AnimationDrawable animation =
                    (AnimationDrawable) imageView.getDrawable();
            imageView.post(animation);
        }

        @Override
        protected Bitmap doInBackground(final Void... params) {
            return downloadBitmap(url);
        }

        @Override
        protected void onPostExecute(final Bitmap bitmap) {
            // The bitmap is cached before the view check, so the result still reaches the cache
            // when the view is gone or now shows another URL.
            setBitmapIntoCache(bitmap, url);
            final ImageView imageView = imageViewRef.get();
            // Only a view still tagged with this URL is updated, and its tag is then cleared.
            if (imageView != null && imageView.getTag() != null) {
                if (imageView.getTag().equals(url)) {
                    imageView.setScaleType(finalScaleType);
                    imageView.setImageBitmap(bitmap);
                    imageView.setTag(null);
                }
            }
        }

        protected Bitmap downloadBitmap(final URL url) {
            return downloadBitmap(url, DEFAULT_ATTEMPTS);
        }

        /**
         * chancesLeft is decremented first, and a retry happens only while it stays above 0.
         * Starting from 3, the calls see 2, 1 and 0, so there are at most three attempts with two
         * one-second pauses.
         */
        protected Bitmap downloadBitmap(final URL url, int chancesLeft) {
            Bitmap bitmap = null;
            InputStream is = null;
            HttpURLConnection connection = null;
            // -1 survives only when no HTTP response was obtained, because the connection could
            // not be opened or its response code could not be read.
            int responseCode = -1; // impossible value
            chancesLeft -= 1;
            // Gives the tracker a context before any exception is reported below.
            EasyTracker.getInstance().setContext(ctx);
            try {
                connection = (HttpURLConnection) url.openConnection();
            } catch (IOException ioe) {
                Log.e(TAG, "Failed to open HttpConnection for " + url.getPath(), ioe);
                EasyTracker.getTracker().sendException(
                        Thread.currentThread().getName(), ioe, false);
            }
            if (connection != null) {
                try {
                    responseCode = connection.getResponseCode();
                } catch (IOException ioe) {
                    Log.e(TAG, "Failed to get response code for " + connection.getURL(), ioe);
                    EasyTracker.getTracker().sendException(
                            Thread.currentThread().getName(), ioe, false);
                }
                // Only a 200 response is decoded; a BitmapTooLargeException during decoding leaves
                // bitmap null.
                if (HttpURLConnection.HTTP_OK == responseCode) {
                    try {
                        is = connection.getInputStream();
                    } catch (IOException ioe) {
                        Log.e(TAG, "Failed to open InputStream for " + connection.getURL(), ioe);
                        EasyTracker.getTracker().sendException(
                                Thread.currentThread().getName(), ioe, false);
                    }
                    if (is != null) {
                        try {
                            bitmap = ImageUtil.getBitmapSafely(is, 1);
                        } catch (ImageUtil.BitmapTooLargeException btlex) {
                            Log.e(TAG, "Giving up on decoding " + connection.getURL(), btlex);
                            EasyTracker.getTracker().sendException(
                                    Thread.currentThread().getName(), btlex, false);
                        } finally {
                            try {
                                is.close();
                            } catch (IOException ioe) {
                                Log.w(TAG, "Failed to close InputStream for " + connection.getURL(), ioe);
                            }
                        }
                    }
                } else if (responseCode != -1) {
                    if (responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
                        Log.d(TAG, "Image not found: " + url.toString());
                    } else {
                        Log.e(TAG,
                                "Unexpected response code " + responseCode + " for " +
                                        connection.getURL());
                    }
                }
                // Disconnects whenever a connection was opened, whatever the response.
                connection.disconnect();
            }
            // Retries only failures with no response; an HTTP error such as 404 or a failed decode
            // returns null at once.
            if (bitmap == null && responseCode == -1 && chancesLeft > 0) {
                try {
                    Thread.sleep(SLEEP_TIME);
                } catch (InterruptedException ie) {
                    // An interrupt during the pause gives up and returns null with no further
                    // attempts.
                    Log.w(TAG, "Download interrupted: " + url.getPath(), ie);
                    return bitmap;
                }
                Log.d(TAG, "Retrying download of " + url.getPath() + url.getQuery());
                // The recursive call carries the reduced count, and its bitmap becomes this call's
                // result.
                bitmap = downloadBitmap(url, chancesLeft);
            }
            return bitmap;
        }
    }
}
