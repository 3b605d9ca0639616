// Stand-in for the maps library's MapController (the library is not served): only what the app calls.
package com.google.android.maps;

/** Sets a MapView's zoom level and centre. */
public class MapController {
    private final MapView map;

    MapController(MapView map) {
        this.map = map;
    }

    public int setZoom(int zoomLevel) {
        map.zoom = Math.max(1, Math.min(21, zoomLevel));
        return map.zoom;
    }

    public void setCenter(GeoPoint point) {
        map.center = point;
    }
}
