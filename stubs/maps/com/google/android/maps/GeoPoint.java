// Stand-in for the maps library's GeoPoint (the library is not served): only what the app calls.
package com.google.android.maps;

/** A position in millionths of a degree, equal to any other with the same values. */
public class GeoPoint {
    private final int latitudeE6, longitudeE6;

    public GeoPoint(int latitudeE6, int longitudeE6) {
        this.latitudeE6 = latitudeE6;
        this.longitudeE6 = longitudeE6;
    }

    public int getLatitudeE6() { return latitudeE6; }

    public int getLongitudeE6() { return longitudeE6; }

    @Override
    public boolean equals(Object o) {
        return o instanceof GeoPoint && ((GeoPoint) o).latitudeE6 == latitudeE6
                && ((GeoPoint) o).longitudeE6 == longitudeE6;
    }

    @Override
    public int hashCode() { return 31 * latitudeE6 + longitudeE6; }

    @Override
    public String toString() { return latitudeE6 + "," + longitudeE6; }
}
