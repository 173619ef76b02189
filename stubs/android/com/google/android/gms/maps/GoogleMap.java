// Stand-in for Google Play services Maps' GoogleMap: keeps markers, camera and listeners; draws no map, but
// its fragment's view shows each marker's icon where the camera puts it (a plain linear projection), and a
// tap on an icon calls the marker click listener.
package com.google.android.gms.maps;

import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    public interface OnCameraMoveStartedListener {
        void onCameraMoveStarted(int reason);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private CameraPosition cameraPosition;
    private boolean myLocationEnabled;
    private OnCameraMoveStartedListener cameraMoveStartedListener;
    private OnMarkerClickListener markerClickListener;
    private View view;

    GoogleMap() {
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMyLocationEnabled(boolean enabled) {
        // There is no permission check; the real map throws SecurityException without location
        // permission.
        myLocationEnabled = enabled;
    }

    public void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
        // This listener is never called here; the real map reports each camera move start.
        cameraMoveStartedListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers, this::changed);
        markers.add(marker);
        changed();
        return marker;
    }

    /** Moves the camera at once; the callback (may be null) hears onFinish on the main looper. */
    public void animateCamera(CameraUpdate update, final CancelableCallback callback) {
        cameraPosition = update.position;
        changed();
        if (callback != null) {
            mainHandler.post(callback::onFinish);
        }
    }

    /** The view that shows the markers (SupportMapFragment's); it is redrawn when they or the camera change. */
    void attach(View view) {
        this.view = view;
    }

    private void changed() {
        if (view != null) view.invalidate();
    }

    /** Screen point of a position in a w x h view: the camera target at the centre, 256 * 2^zoom pixels per 360 degrees. */
    private float[] project(LatLng p, int w, int h) {
        LatLng target = cameraPosition == null ? new LatLng(0, 0) : cameraPosition.target;
        double scale = 256 * Math.pow(2, cameraPosition == null ? 2 : cameraPosition.zoom) / 360;
        return new float[]{(float) (w / 2 + (p.longitude - target.longitude) * scale),
                (float) (h / 2 - (p.latitude - target.latitude) * scale)};
    }

    void draw(Canvas canvas, int w, int h) {
        for (Marker marker : markers) {
            float[] at = project(marker.getPosition(), w, h);
            marker.draw(canvas, at[0], at[1]);
        }
    }

    /** A tap at x, y: the topmost marker whose icon is there is clicked; false when there is none. */
    boolean tap(float x, float y, int w, int h) {
        for (int i = markers.size() - 1; i >= 0; i--) {
            Marker marker = markers.get(i);
            float[] at = project(marker.getPosition(), w, h);
            RectF icon = marker.bounds(at[0], at[1]);
            if (icon != null && icon.contains(x, y)) {
                // The return value is ignored; the real map's default move and info window on
                // false never happen.
                if (markerClickListener != null) markerClickListener.onMarkerClick(marker);
                return true;
            }
        }
        return false;
    }
}
