// Stand-in for Google Maps Android API v2 (play-services-maps, not served here): a plain view that holds a GoogleMap, draws its markers and info window, and turns touches into its callbacks.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.List;

/**
 * No tiles are fetched: the view paints a plain background with a latitude/longitude grid, the
 * markers (their images, or a default pin) and the open info window, which is drawn from the
 * adapter's view like the real map does (a snapshot, not a live view). A tap on the info window,
 * a marker or the map goes to the matching listener of the {@link GoogleMap}; a drag pans it.
 * The map exists from {@link #onCreate(Bundle)} on, and {@link #getMapAsync} hands it over on the
 * main looper.
 */
public class MapView extends FrameLayout {
    private static final double[] GRID_STEPS = {30, 10, 5, 2, 1, 0.5, 0.2, 0.1, 0.05, 0.02, 0.01, 0.005, 0.002, 0.001};

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<OnMapReadyCallback> pendingCallbacks = new ArrayList<>();
    private final List<Runnable> afterLayout = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private GoogleMap map;

    private Bitmap infoWindow;
    private float downX, downY, lastX, lastY;
    private boolean dragging;

    public MapView(Context context) {
        super(context);
        setWillNotDraw(false);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    public MapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWillNotDraw(false);
    }

    // ---- lifecycle, forwarded by the host

    public void onCreate(Bundle savedInstanceState) {
        if (map == null) {
            map = new GoogleMap(this);
        }
        for (OnMapReadyCallback callback : pendingCallbacks) {
            deliver(callback);
        }
        pendingCallbacks.clear();
        invalidate();
    }

    /** Nothing runs while the map is shown (no tiles, no location updates), so there is nothing to resume. */
    public void onResume() {
    }

    /** See {@link #onResume()}: nothing to pause. */
    public void onPause() {
    }

    public void onDestroy() {
        pendingCallbacks.clear();
        afterLayout.clear();
        infoWindow = null;
    }

    /** Lets go of the info-window snapshot; it is drawn again when the window is next shown. */
    public void onLowMemory() {
        if (map != null && map.infoWindowMarker() != null) {
            map.hideInfoWindow();
        }
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("getMapAsync() must be called on the main thread");
        }
        if (map == null) {
            pendingCallbacks.add(callback);
        } else {
            deliver(callback);
        }
    }

    private void deliver(final OnMapReadyCallback callback) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (map != null) {
                    callback.onMapReady(map);
                }
            }
        });
    }

    // ---- layout

    void whenLaidOut(Runnable runnable) {
        if (getWidth() > 0 && getHeight() > 0 && !isLayoutRequested()) {
            mainHandler.post(runnable);
        } else {
            afterLayout.add(runnable);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (getWidth() > 0 && getHeight() > 0 && !afterLayout.isEmpty()) {
            for (Runnable runnable : afterLayout) {
                mainHandler.post(runnable);
            }
            afterLayout.clear();
        }
    }

    // ---- info window

    /** Draws the marker's info window into a snapshot; false when there is nothing to show. */
    boolean renderInfoWindow(Marker marker, GoogleMap.InfoWindowAdapter adapter) {
        infoWindow = null;
        invalidate();
        if (marker == null) {
            return false;
        }
        View window = adapter != null ? adapter.getInfoWindow(marker) : null;
        FrameLayout frame = null;
        View contents = null;
        if (window == null) {
            contents = adapter != null ? adapter.getInfoContents(marker) : null;
            if (contents == null) {
                contents = defaultContents(marker);
            }
            if (contents == null) {
                return false;
            }
            detach(contents);
            frame = new FrameLayout(getContext());
            GradientDrawable background = new GradientDrawable();
            background.setColor(Color.WHITE);
            background.setCornerRadius(dp(4));
            background.setStroke(Math.max(1, (int) dp(1)), Color.LTGRAY);
            frame.setBackground(background);
            int pad = (int) dp(8);
            frame.setPadding(pad, pad, pad, pad);
            frame.addView(contents, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            window = frame;
        } else {
            detach(window);
        }
        int maxWidth = getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
        window.measure(MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        int width = window.getMeasuredWidth();
        int height = window.getMeasuredHeight();
        window.layout(0, 0, width, height);
        if (width > 0 && height > 0) {
            Bitmap snapshot = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            window.draw(new Canvas(snapshot));
            infoWindow = snapshot;
        }
        if (frame != null) {
            // The adapter may hand the same view out again next time.
            frame.removeView(contents);
        }
        return true;
    }

    private View defaultContents(Marker marker) {
        if (marker.getTitle() == null) {
            return null;
        }
        LinearLayout box = new LinearLayout(getContext());
        box.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(getContext());
        title.setText(marker.getTitle());
        title.setTextColor(Color.BLACK);
        box.addView(title);
        if (marker.getSnippet() != null) {
            TextView snippet = new TextView(getContext());
            snippet.setText(marker.getSnippet());
            snippet.setTextColor(Color.DKGRAY);
            box.addView(snippet);
        }
        return box;
    }

    private static void detach(View view) {
        ViewParent parent = view.getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(view);
        }
    }

    // ---- drawing

    private float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    /** Where a marker is drawn: its image stands on its position, centred. */
    private RectF markerRect(GoogleMap.PlacedMarker placed) {
        float[] at = map.toScreen(placed.marker.getPosition());
        Bitmap image = placed.icon != null ? placed.icon.getBitmap(getResources()) : null;
        float width = image != null ? image.getWidth() : dp(20);
        float height = image != null ? image.getHeight() : dp(30);
        return new RectF(at[0] - width / 2f, at[1] - height, at[0] + width / 2f, at[1]);
    }

    private RectF infoWindowRect(Marker marker) {
        if (infoWindow == null) {
            return null;
        }
        for (GoogleMap.PlacedMarker placed : map.markers()) {
            if (placed.marker.equals(marker)) {
                RectF pin = markerRect(placed);
                float left = pin.centerX() - infoWindow.getWidth() / 2f;
                float bottom = pin.top - dp(2);
                return new RectF(left, bottom - infoWindow.getHeight(), left + infoWindow.getWidth(), bottom);
            }
        }
        return null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (map == null) {
            canvas.drawColor(Color.rgb(0xEB, 0xEB, 0xEB));
            return;
        }
        canvas.drawColor(Color.rgb(0xE8, 0xE4, 0xD8));
        drawGrid(canvas);
        for (GoogleMap.PlacedMarker placed : map.markers()) {
            RectF rect = markerRect(placed);
            Bitmap image = placed.icon != null ? placed.icon.getBitmap(getResources()) : null;
            if (image != null) {
                canvas.drawBitmap(image, rect.left, rect.top, null);
            } else {
                float radius = rect.width() / 2f;
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(Color.rgb(0xEA, 0x43, 0x35));
                canvas.drawLine(rect.centerX(), rect.top + radius, rect.centerX(), rect.bottom, paint);
                canvas.drawCircle(rect.centerX(), rect.top + radius, radius, paint);
                paint.setColor(Color.WHITE);
                canvas.drawCircle(rect.centerX(), rect.top + radius, radius / 3f, paint);
            }
        }
        Marker shown = map.infoWindowMarker();
        RectF window = shown != null ? infoWindowRect(shown) : null;
        if (window != null) {
            canvas.drawBitmap(infoWindow, window.left, window.top, null);
        }
    }

    private void drawGrid(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        if (width == 0 || height == 0) {
            return;
        }
        LatLng topLeft = map.fromScreen(0, 0);
        LatLng bottomRight = map.fromScreen(width, height);
        double pixelsPerDegree = width / spanDegrees(topLeft.longitude, bottomRight.longitude);
        double step = GRID_STEPS[0];
        for (double candidate : GRID_STEPS) {
            if (candidate * pixelsPerDegree >= dp(64)) {
                step = candidate;
            }
        }
        paint.setColor(Color.rgb(0xD0, 0xCB, 0xBE));
        paint.setStrokeWidth(Math.max(1f, dp(1)));
        double west = topLeft.longitude;
        double span = spanDegrees(west, bottomRight.longitude);
        for (double lng = Math.ceil(west / step) * step; lng <= west + span; lng += step) {
            float x = map.toScreen(new LatLng(topLeft.latitude, lng))[0];
            canvas.drawLine(x, 0, x, height, paint);
        }
        for (double lat = Math.ceil(bottomRight.latitude / step) * step; lat <= topLeft.latitude; lat += step) {
            float y = map.toScreen(new LatLng(lat, topLeft.longitude))[1];
            canvas.drawLine(0, y, width, y, paint);
        }
    }

    private static double spanDegrees(double west, double east) {
        double span = east - west;
        return span > 0 ? span : span + 360.0;
    }

    // ---- touch

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (map == null) {
            return super.onTouchEvent(event);
        }
        float x = event.getX();
        float y = event.getY();
        // Only one-finger drag and tap are handled. The real map by default also zooms on pinch
        // and double tap, and rotates and tilts with two fingers. Here, other pointers' down and
        // up events do nothing and the camera never zooms by touch.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = x;
                downY = lastY = y;
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.hypot(x - downX, y - downY) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                    dragging = true;
                    if (getParent() != null) {
                        getParent().requestDisallowInterceptTouchEvent(true);
                    }
                }
                if (dragging) {
                    map.panBy(x - lastX, y - lastY);
                }
                lastX = x;
                lastY = y;
                return true;
            case MotionEvent.ACTION_UP:
                if (!dragging) {
                    tap(x, y);
                }
                dragging = false;
                return true;
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                return true;
            default:
                return true;
        }
    }

    private void tap(float x, float y) {
        Marker shown = map.infoWindowMarker();
        RectF window = shown != null ? infoWindowRect(shown) : null;
        if (window != null && window.contains(x, y)) {
            map.onInfoWindowTapped(shown);
            return;
        }
        List<GoogleMap.PlacedMarker> markers = map.markers();
        for (int i = markers.size() - 1; i >= 0; i--) {
            if (markerRect(markers.get(i)).contains(x, y)) {
                map.onMarkerTapped(markers.get(i).marker);
                return;
            }
        }
        map.onMapTapped(map.fromScreen(x, y));
    }
}
