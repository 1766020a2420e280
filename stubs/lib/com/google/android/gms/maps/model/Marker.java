// Stand-in for the maps library, which is not served here for this app (its build needs AndroidX):
// a marker on a map. The map it belongs to shows its info window.
package com.google.android.gms.maps.model;

public final class Marker {

    /** The map side of a marker: shows the marker's info window. */
    public interface Host {
        void showInfoWindow(Marker marker);
    }

    private final Host host;
    private final String id;
    private final MarkerOptions options;
    private Object tag;

    public Marker(Host host, String id, MarkerOptions options) {
        this.host = host;
        this.id = id;
        this.options = options;
    }

    public String getId() {
        return id;
    }

    public LatLng getPosition() {
        return options.getPosition();
    }

    public String getTitle() {
        return options.getTitle();
    }

    public BitmapDescriptor getIcon() {
        return options.getIcon();
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public Object getTag() {
        return tag;
    }

    public void showInfoWindow() {
        host.showInfoWindow(this);
    }
}
