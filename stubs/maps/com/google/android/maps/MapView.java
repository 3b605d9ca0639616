// Stand-in for the maps library's MapView (the library is not served): it draws no map tiles; it
// keeps zoom, centre and layers, pans on a drag and hands a tap near an item to its overlay.
package com.google.android.maps;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class MapView extends ViewGroup {
    int zoom = 1;
    GeoPoint center = new GeoPoint(0, 0);
    private final MapController controller = new MapController(this);
    private final List<Overlay> overlays = new ArrayList<Overlay>();
    private boolean satellite, traffic, builtInZoomControls;
    private float lastX, lastY;
    private boolean panned;

    public MapView(Context context, String apiKey) {
        super(context);
    }

    public MapController getController() { return controller; }

    public List<Overlay> getOverlays() { return overlays; }

    public GeoPoint getMapCenter() { return center; }

    public void setBuiltInZoomControls(boolean on) { builtInZoomControls = on; }

    public void setSatellite(boolean on) { satellite = on; }

    public boolean isSatellite() { return satellite; }

    public void setTraffic(boolean on) { traffic = on; }

    public boolean isTraffic() { return traffic; }

    /** Millionths of a degree per pixel: 256-pixel tiles, twice as many at each zoom level. */
    private double e6PerPixel() {
        return 360e6 / (256.0 * (1 << zoom));
    }

    /** Latitude span shown from top to bottom, in millionths of a degree. */
    public int getLatitudeSpan() {
        return (int) (getHeight() * e6PerPixel());
    }

    float[] toPixels(GeoPoint p) {
        double scale = e6PerPixel();
        return new float[] {
            (float) (getWidth() / 2.0 + (p.getLongitudeE6() - center.getLongitudeE6()) / scale),
            (float) (getHeight() / 2.0 - (p.getLatitudeE6() - center.getLatitudeE6()) / scale) };
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                panned = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getX() - lastX, dy = event.getY() - lastY;
                if (dx != 0 || dy != 0) {
                    double scale = e6PerPixel();
                    center = new GeoPoint((int) (center.getLatitudeE6() + dy * scale),
                            (int) (center.getLongitudeE6() - dx * scale));
                    panned = true;
                }
                break;
            case MotionEvent.ACTION_UP:
                for (int i = overlays.size() - 1; !panned && i >= 0; i--) {
                    if (overlays.get(i) instanceof ItemizedOverlay
                            && ((ItemizedOverlay<?>) overlays.get(i)).onTap(this, event.getX(), event.getY())) {
                        break;
                    }
                }
                break;
        }
        lastX = event.getX();
        lastY = event.getY();
        return true;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    }
}
