// Stand-in for the maps library's OverlayItem (the library is not served): only what the app calls.
package com.google.android.maps;

/** A point on the map with a title and a snippet. */
public class OverlayItem {
    private final GeoPoint point;

    public OverlayItem(GeoPoint point, String title, String snippet) {
        this.point = point;
    }

    public GeoPoint getPoint() { return point; }
}
