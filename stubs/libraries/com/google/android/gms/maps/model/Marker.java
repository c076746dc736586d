// Stand-in for Google Maps (play-services-maps is not served): a marker kept by its GoogleMap.
package com.google.android.gms.maps.model;

public final class Marker {
    private final LatLng position;
    private final String title;
    private final Runnable showInfoWindow;
    private Object tag;

    public Marker(MarkerOptions options, Runnable showInfoWindow) {
        this.position = options.position;
        this.title = options.title;
        this.showInfoWindow = showInfoWindow;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public void showInfoWindow() {
        showInfoWindow.run();
    }
}
