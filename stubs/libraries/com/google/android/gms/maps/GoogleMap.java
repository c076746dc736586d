// Stand-in for Google Maps (play-services-maps is not served). No tiles are drawn: the view shows
// each marker as a dot around the camera target, projected linearly at the camera's zoom (256 px
// per 360 degrees at zoom 0). A tap on a marker shows its info window through the adapter, a tap
// on the info window reaches its listener, and a tap elsewhere reaches the map-click listener as
// the LatLng under it.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    private static final int DOT = 24;

    final FrameLayout view;
    private final List<Marker> markers = new ArrayList<>();
    private LatLng target = new LatLng(0, 0);
    private float zoom = 2;
    private InfoWindowAdapter infoWindowAdapter;
    private OnMapClickListener mapClickListener;
    private OnInfoWindowClickListener infoWindowClickListener;
    private View infoWindow;
    private Marker infoWindowMarker;

    GoogleMap(Context context) {
        view = new FrameLayout(context);
        view.setBackgroundColor(Color.rgb(200, 230, 201));
        view.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                tap(event.getX(), event.getY());
            }
            return true;
        });
    }

    public Marker addMarker(MarkerOptions options) {
        Marker[] made = new Marker[1];
        made[0] = new Marker(options, () -> showInfoWindow(made[0]));
        markers.add(made[0]);
        redraw();
        return made[0];
    }

    public void clear() {
        markers.clear();
        hideInfoWindow();
        redraw();
    }

    public void moveCamera(CameraUpdate update) {
        target = update.target;
        if (update.zoom != null) {
            zoom = update.zoom;
        }
        redraw();
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    private double pixelsPerDegree() {
        return 256 * Math.pow(2, zoom) / 360.0;
    }

    private float x(LatLng point) {
        return (float) (view.getWidth() / 2.0 + (point.longitude - target.longitude) * pixelsPerDegree());
    }

    private float y(LatLng point) {
        return (float) (view.getHeight() / 2.0 - (point.latitude - target.latitude) * pixelsPerDegree());
    }

    private void tap(float tapX, float tapY) {
        for (Marker marker : markers) {
            if (Math.abs(x(marker.getPosition()) - tapX) <= DOT && Math.abs(y(marker.getPosition()) - tapY) <= DOT) {
                // A marker tap here only opens its info window. Google Maps by default also moves
                // the camera to the marker, and it offers a marker-click listener that this class
                // lacks.
                marker.showInfoWindow();
                return;
            }
        }
        hideInfoWindow();
        if (mapClickListener != null) {
            mapClickListener.onMapClick(new LatLng(
                    target.latitude + (view.getHeight() / 2.0 - tapY) / pixelsPerDegree(),
                    target.longitude + (tapX - view.getWidth() / 2.0) / pixelsPerDegree()));
        }
    }

    private void showInfoWindow(Marker marker) {
        hideInfoWindow();
        View window = infoWindowAdapter == null ? null : infoWindowAdapter.getInfoWindow(marker);
        if (window == null && infoWindowAdapter != null) {
            window = infoWindowAdapter.getInfoContents(marker);
        }
        // With no adapter, or with an adapter whose two methods both return null, nothing is shown
        // here. Google Maps instead shows its default window with the marker's title.
        if (window == null) {
            return;
        }
        infoWindow = window;
        infoWindowMarker = marker;
        window.setOnClickListener(v -> {
            if (infoWindowClickListener != null) {
                infoWindowClickListener.onInfoWindowClick(marker);
            }
        });
        // The view is added live and bare. Google Maps wraps a getInfoContents view in its default
        // frame and draws the window as a still image, so taps on views inside it do nothing
        // there.
        view.addView(window, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        redraw();
    }

    private void hideInfoWindow() {
        if (infoWindow != null) {
            view.removeView(infoWindow);
        }
        infoWindow = null;
        infoWindowMarker = null;
    }

    /** Places the marker dots, and the info window above its marker, once the view has a size. */
    private void redraw() {
        view.post(() -> {
            for (int i = view.getChildCount() - 1; i >= 0; i--) {
                if (view.getChildAt(i) != infoWindow) {
                    view.removeViewAt(i);
                }
            }
            for (Marker marker : markers) {
                View dot = new View(view.getContext());
                dot.setBackgroundColor(Color.rgb(198, 40, 40));
                dot.setX(x(marker.getPosition()) - DOT / 2f);
                dot.setY(y(marker.getPosition()) - DOT / 2f);
                view.addView(dot, 0, new FrameLayout.LayoutParams(DOT, DOT));
            }
            if (infoWindow != null && infoWindowMarker != null) {
                infoWindow.setX(Math.max(0, x(infoWindowMarker.getPosition()) - infoWindow.getWidth() / 2f));
                infoWindow.setY(Math.max(0, y(infoWindowMarker.getPosition()) - DOT - infoWindow.getHeight()));
            }
        });
    }
}
