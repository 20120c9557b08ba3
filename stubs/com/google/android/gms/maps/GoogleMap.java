// Stand-in for Google Maps Android API v2 (play-services-maps, not served here): the map of a MapView: markers, camera, padding and the app's callbacks.
package com.google.android.gms.maps;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.view.View;

import com.google.android.gms.maps.internal.MarkerHost;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps what the app hands it and works out the camera with the Web Mercator projection of the
 * real maps (256 dp square world at zoom 0). Camera animations end at once: the new camera is
 * applied immediately and the callback hears onFinish on the main looper, or onCancel when another
 * camera change comes first. Its {@link MapView} draws the markers and the shown info window and
 * turns taps into marker, info-window and map clicks.
 */
public final class GoogleMap implements MarkerHost {
    public static final int MAP_TYPE_NORMAL = 1;

    private static final float DEFAULT_MIN_ZOOM = 2f;
    private static final float DEFAULT_MAX_ZOOM = 21f;
    private static final double MAX_LATITUDE = 85.05112878;

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    /** A marker with the image it was added with, in drawing order. */
    static final class PlacedMarker {
        final Marker marker;
        final BitmapDescriptor icon;

        PlacedMarker(Marker marker, BitmapDescriptor icon) {
            this.marker = marker;
            this.icon = icon;
        }
    }

    private final MapView view;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<PlacedMarker> markers = new ArrayList<>();
    private int nextMarkerId;

    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), DEFAULT_MIN_ZOOM, 0f, 0f);
    private float minZoom = DEFAULT_MIN_ZOOM;
    private float maxZoom = DEFAULT_MAX_ZOOM;
    private int paddingLeft, paddingTop, paddingRight, paddingBottom;
    private int mapType = MAP_TYPE_NORMAL;
    private boolean myLocationEnabled;

    private InfoWindowAdapter infoWindowAdapter;
    private OnInfoWindowClickListener onInfoWindowClickListener;
    private OnMarkerClickListener onMarkerClickListener;
    private OnMapClickListener onMapClickListener;
    private OnMapLoadedCallback onMapLoadedCallback;

    private Marker infoWindowMarker;
    private CancelableCallback pendingCameraCallback;
    private Runnable pendingCameraFinish;

    GoogleMap(MapView view) {
        this.view = view;
    }

    // ---- markers

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker("m" + nextMarkerId++, options, this);
        markers.add(new PlacedMarker(marker, options.getIcon()));
        view.invalidate();
        return marker;
    }

    /** Removes every marker (and its info window). */
    public void clear() {
        markers.clear();
        hideInfoWindow();
    }

    List<PlacedMarker> markers() {
        return markers;
    }

    // ---- info windows

    @Override
    public void showInfoWindow(Marker marker) {
        if (!containsMarker(marker)) {
            return;
        }
        // As with the real map, a marker with neither an adapter view nor a title gets no window.
        infoWindowMarker = view.renderInfoWindow(marker, infoWindowAdapter) ? marker : null;
    }

    @Override
    public boolean isInfoWindowShown(Marker marker) {
        return marker != null && marker.equals(infoWindowMarker);
    }

    void hideInfoWindow() {
        infoWindowMarker = null;
        view.renderInfoWindow(null, null);
    }

    Marker infoWindowMarker() {
        return infoWindowMarker;
    }

    private boolean containsMarker(Marker marker) {
        for (PlacedMarker placed : markers) {
            if (placed.marker.equals(marker)) {
                return true;
            }
        }
        return false;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        this.infoWindowAdapter = adapter;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        this.onInfoWindowClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        this.onMarkerClickListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        this.onMapClickListener = listener;
    }

    /** Called once, on the main looper, after the map has been laid out and drawn. */
    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        this.onMapLoadedCallback = callback;
        if (callback != null) {
            view.whenLaidOut(new Runnable() {
                @Override
                public void run() {
                    OnMapLoadedCallback current = onMapLoadedCallback;
                    if (current != null) {
                        onMapLoadedCallback = null;
                        current.onMapLoaded();
                    }
                }
            });
        }
    }

    // ---- taps, from the view

    void onMarkerTapped(Marker marker) {
        if (onMarkerClickListener != null && onMarkerClickListener.onMarkerClick(marker)) {
            return;
        }
        // Default behaviour: centre on the marker and open its info window.
        animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
        showInfoWindow(marker);
    }

    void onInfoWindowTapped(Marker marker) {
        if (onInfoWindowClickListener != null) {
            onInfoWindowClickListener.onInfoWindowClick(marker);
        }
    }

    void onMapTapped(LatLng point) {
        hideInfoWindow();
        if (onMapClickListener != null) {
            onMapClickListener.onMapClick(point);
        }
    }

    // ---- settings

    /** Kept only: the stand-in draws every map type the same way. */
    public void setMapType(int type) {
        this.mapType = type;
    }

    public void setPadding(int left, int top, int right, int bottom) {
        paddingLeft = left;
        paddingTop = top;
        paddingRight = right;
        paddingBottom = bottom;
        view.invalidate();
    }

    public void setMinZoomPreference(float minZoomPreference) {
        minZoom = Math.max(DEFAULT_MIN_ZOOM, Math.min(DEFAULT_MAX_ZOOM, minZoomPreference));
        if (maxZoom < minZoom) {
            maxZoom = minZoom;
        }
        setCamera(camera.target, camera.zoom);
    }

    public void setMaxZoomPreference(float maxZoomPreference) {
        maxZoom = Math.max(DEFAULT_MIN_ZOOM, Math.min(DEFAULT_MAX_ZOOM, maxZoomPreference));
        if (minZoom > maxZoom) {
            minZoom = maxZoom;
        }
        setCamera(camera.target, camera.zoom);
    }

    /** Needs a location permission, as the real layer does; this stand-in has no location dot to draw. */
    public void setMyLocationEnabled(boolean enabled) {
        if (enabled) {
            int fine = view.getContext().checkPermission(Manifest.permission.ACCESS_FINE_LOCATION,
                    Process.myPid(), Process.myUid());
            int coarse = view.getContext().checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION,
                    Process.myPid(), Process.myUid());
            if (fine != PackageManager.PERMISSION_GRANTED && coarse != PackageManager.PERMISSION_GRANTED) {
                throw new SecurityException("my location requires permission ACCESS_FINE_LOCATION or "
                        + "ACCESS_COARSE_LOCATION");
            }
        }
        myLocationEnabled = enabled;
    }

    // ---- camera

    public CameraPosition getCameraPosition() {
        return camera;
    }

    /**
     * Unlike the real map, which throws when used off the main thread, nothing here checks the
     * calling thread.
     */
    public void moveCamera(CameraUpdate update) {
        cancelPendingCameraCallback();
        apply(update);
    }

    public void animateCamera(CameraUpdate update) {
        animateCamera(update, null);
    }

    public void animateCamera(CameraUpdate update, CancelableCallback callback) {
        cancelPendingCameraCallback();
        apply(update);
        if (callback != null) {
            finishLater(callback);
        }
    }

    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        if (durationMs <= 0) {
            throw new IllegalArgumentException("durationMs must be positive");
        }
        animateCamera(update, callback);
    }

    private void finishLater(final CancelableCallback callback) {
        pendingCameraCallback = callback;
        pendingCameraFinish = new Runnable() {
            @Override
            public void run() {
                if (pendingCameraCallback == callback) {
                    pendingCameraCallback = null;
                    pendingCameraFinish = null;
                    callback.onFinish();
                }
            }
        };
        mainHandler.post(pendingCameraFinish);
    }

    private void cancelPendingCameraCallback() {
        CancelableCallback callback = pendingCameraCallback;
        if (callback != null) {
            mainHandler.removeCallbacks(pendingCameraFinish);
            pendingCameraCallback = null;
            pendingCameraFinish = null;
            callback.onCancel();
        }
    }

    private void apply(CameraUpdate update) {
        if (update.bounds != null) {
            fitBounds(update.bounds, update.boundsPadding);
        } else {
            setCamera(update.target != null ? update.target : camera.target,
                    update.zoom != null ? update.zoom : camera.zoom);
        }
    }

    private void setCamera(LatLng target, float zoom) {
        float clamped = Math.max(minZoom, Math.min(maxZoom, zoom));
        // Bearing and tilt are always reset to 0 here, whereas the real map keeps the current ones
        // for an update that does not set them.
        camera = new CameraPosition(target, clamped, 0f, 0f);
        view.invalidate();
    }

    private void fitBounds(LatLngBounds bounds, int padding) {
        int width = view.getWidth();
        int height = view.getHeight();
        if (width == 0 || height == 0) {
            throw new IllegalStateException("Error using newLatLngBounds(LatLngBounds, int): Map size can't be 0. "
                    + "Most likely, layout has not yet occured for the map view.");
        }
        double west = worldX(bounds.southwest.longitude);
        double east = worldX(bounds.northeast.longitude);
        double spanX = east >= west ? east - west : east + 1.0 - west;
        double north = worldY(bounds.northeast.latitude);
        double south = worldY(bounds.southwest.latitude);
        double spanY = south - north;

        double availableX = width - paddingLeft - paddingRight - 2.0 * padding;
        double availableY = height - paddingTop - paddingBottom - 2.0 * padding;
        double tile = tileSize();
        double zoom = maxZoom;
        if (availableX <= 0 || availableY <= 0) {
            zoom = minZoom;
        } else {
            if (spanX > 0) {
                zoom = Math.min(zoom, log2(availableX / (spanX * tile)));
            }
            if (spanY > 0) {
                zoom = Math.min(zoom, log2(availableY / (spanY * tile)));
            }
        }
        double centreX = west + spanX / 2.0;
        if (centreX >= 1.0) {
            centreX -= 1.0;
        }
        setCamera(new LatLng(latitudeOf((north + south) / 2.0), longitudeOf(centreX)), (float) zoom);
    }

    // ---- projection (Web Mercator, world coordinates in [0, 1))

    private double tileSize() {
        return 256.0 * view.getResources().getDisplayMetrics().density;
    }

    private double scale() {
        return tileSize() * Math.pow(2.0, camera.zoom);
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2.0);
    }

    static double worldX(double longitude) {
        return (longitude + 180.0) / 360.0;
    }

    static double worldY(double latitude) {
        double lat = Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude)));
        return 0.5 - Math.log(Math.tan(Math.PI / 4.0 + lat / 2.0)) / (2.0 * Math.PI);
    }

    static double longitudeOf(double worldX) {
        return worldX * 360.0 - 180.0;
    }

    static double latitudeOf(double worldY) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1.0 - 2.0 * worldY))));
    }

    private float centreX() {
        return paddingLeft + (view.getWidth() - paddingLeft - paddingRight) / 2f;
    }

    private float centreY() {
        return paddingTop + (view.getHeight() - paddingTop - paddingBottom) / 2f;
    }

    /** Screen position of a point, as {x, y} in view pixels. */
    float[] toScreen(LatLng point) {
        double dx = worldX(point.longitude) - worldX(camera.target.longitude);
        if (dx > 0.5) {
            dx -= 1.0;
        } else if (dx < -0.5) {
            dx += 1.0;
        }
        double dy = worldY(point.latitude) - worldY(camera.target.latitude);
        double s = scale();
        return new float[] {(float) (centreX() + dx * s), (float) (centreY() + dy * s)};
    }

    LatLng fromScreen(float x, float y) {
        double s = scale();
        double wx = worldX(camera.target.longitude) + (x - centreX()) / s;
        double wy = worldY(camera.target.latitude) + (y - centreY()) / s;
        wx = wx - Math.floor(wx);
        wy = Math.max(0.0, Math.min(1.0, wy));
        return new LatLng(latitudeOf(wy), longitudeOf(wx));
    }

    /** Moves the camera by a drag of (dx, dy) pixels. */
    void panBy(float dx, float dy) {
        cancelPendingCameraCallback();
        setCamera(fromScreen(centreX() - dx, centreY() - dy), camera.zoom);
    }
}
