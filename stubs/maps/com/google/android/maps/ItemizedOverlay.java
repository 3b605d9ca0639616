// Stand-in for the maps library's ItemizedOverlay (the library is not served): only what the app
// calls, and what MapView needs to hand a tap on an item to it.
package com.google.android.maps;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

/** Overlay of items, each marked with the same drawable. */
public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
    private final Drawable marker;
    private final List<Item> items = new ArrayList<Item>();

    public ItemizedOverlay(Drawable defaultMarker) {
        marker = defaultMarker;
    }

    /** Sets the bounds so that the bottom centre of the drawable stands on the item's point. */
    protected static Drawable boundCenterBottom(Drawable balloon) {
        int width = balloon.getIntrinsicWidth(), height = balloon.getIntrinsicHeight();
        balloon.setBounds(-width / 2, -height, width - width / 2, 0);
        return balloon;
    }

    /** Reads the items again through size() and createItem(). */
    protected final void populate() {
        items.clear();
        for (int i = 0; i < size(); i++) {
            items.add(createItem(i));
        }
    }

    protected abstract Item createItem(int i);

    public abstract int size();

    protected boolean onTap(int index) {
        return false;
    }

    /** Hands a tap near an item's point to onTap; distances are in pixels from the tap. */
    boolean onTap(MapView map, float x, float y) {
        int radius = Math.max(marker.getIntrinsicWidth(), marker.getIntrinsicHeight());
        for (int i = 0; i < items.size(); i++) {
            float[] p = map.toPixels(items.get(i).getPoint());
            if (Math.abs(p[0] - x) <= radius && Math.abs(p[1] - y) <= radius) {
                return onTap(i);
            }
        }
        return false;
    }
}
