/*
 * Shows the device as a single pin on a Google map and, while centering is on, re-centers the map
 * near the pin on every location update. Touches reach the map first, then handleLongpress:
 * holding still for three seconds makes a native call set input port 0 to 1, and two seconds later
 * back to 0. Panning, lifting or a second finger cancels a pending press.
 */
package com.cytatia.android.mrs;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.MotionEvent;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

import java.util.Timer;
import java.util.TimerTask;

public class DeviceLocationMap extends MapView {
	
	static final int LONGPRESS_THRESHOLD = 3000; // in milliseconds
	private Timer longpressTimer = new Timer();
	private Timer twoSecondsTimer;
	
	private GeoPoint lastMapCenter;


    /**
     * Overlay of exactly one item: size is fixed at 1 and createItem hands back the current
     * pinItem, so setLocation must call populate after replacing it for the map to pick up the new
     * pin.
     */
    class PinOverlay extends ItemizedOverlay<OverlayItem> {
        private OverlayItem pinItem;
        private Runnable tapListener;

        public PinOverlay(Drawable pin) {
            super(boundCenterBottom(pin));
            // Dummy location
            setLocation(new GeoPoint(0, 0));
            tapListener = null;
        }
        
        public void setOnTapListener(Runnable r) {
    		tapListener = r;
    	}

        public void setLocation(GeoPoint location) {
            pinItem = new OverlayItem(
                location,
                "",
                ""
            );
            populate();
        }

        @Override
        protected OverlayItem createItem(int i) {
            return pinItem;
        }
        
        @Override
        protected boolean onTap(int index) {
        	if (tapListener != null) {
        		tapListener.run();
        	}
        	return true;
        }

        @Override
        public int size() {
            return 1;
        }
    }

    private boolean mCentered;
    private PinOverlay mDeviceMarker;
    private GeoPoint mDeviceLocation;

	public DeviceLocationMap(Context context, String apiKey) {
        super(context, apiKey /* maps api key */);
        setClickable(true);
        setBuiltInZoomControls(true);
        getController().setZoom(16);

        mDeviceMarker = new PinOverlay(getResources().getDrawable(R.drawable.map_pin));
        getOverlays().add(mDeviceMarker);

        mCentered = true;
	}
	
	public void setDeviceLocation(GeoPoint deviceLocation) {

		mDeviceLocation = deviceLocation;

		mDeviceMarker.setLocation(mDeviceLocation);

        if(mCentered) {
        	// The center is moved north by a quarter of the visible latitude span so the pin sits
        	// below the middle; with a span of 20000 (E6 units) the center is 5000 north of the
        	// device, a quarter-screen above the pin.
        	int zoomSpan = getLatitudeSpan();
    		int latitudeOffset = zoomSpan / 4;
    		GeoPoint mapCenter = new GeoPoint(mDeviceLocation.getLatitudeE6() + latitudeOffset, mDeviceLocation.getLongitudeE6());
            getController().setCenter(mapCenter);
        }
	}

	/**
	 * @param set whether to center the map when setting the marker location
	 */
	public void setCentered(boolean set) {
		mCentered = set;
		if (mCentered) {
			setDeviceLocation(mDeviceLocation);
		}
	}

	public void setHybrid(boolean enable) {
		setSatellite(enable);
		setTraffic(enable);
	}
	
	public void setOnMarkerTapListener(Runnable r) {
		mDeviceMarker.setOnTapListener(r);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The map pans first, so that handleLongpress sees whether this event moved its center.
		boolean handled = super.onTouchEvent(event);
		handleLongpress(event);
		return handled;
	}

	@SuppressLint("NewApi")
	private void handleLongpress(MotionEvent event) {
		
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			
			// A cancelled Timer cannot take new tasks, so each press gets a new one.
			longpressTimer = new Timer();
			
			longpressTimer.schedule(new TimerTask() {
				public void run() {
					
					simulateInputPortValue(0, 1);
					Log.d("AirSelf","Button Clicked!!!");
					
					twoSecondsTimer = new Timer();
					
					twoSecondsTimer.schedule(new TimerTask() {
						
						@Override
						public void run() {
							simulateInputPortValue(0, 0);
							twoSecondsTimer.cancel();
						}
					}, 2000);
				}
			}, LONGPRESS_THRESHOLD);
			
			lastMapCenter = getMapCenter();
		}
		
		if (event.getAction() == MotionEvent.ACTION_MOVE) {
			// Only a change of map center counts as movement, so finger jitter that does not pan
			// the map keeps the press alive.
			if (!getMapCenter().equals(lastMapCenter))
				longpressTimer.cancel();
			
			lastMapCenter = getMapCenter();
		}
		
		if (event.getAction() == MotionEvent.ACTION_UP) {
			longpressTimer.cancel();
		}
		
		if (event.getPointerCount() > 1) {
			longpressTimer.cancel();
		}
		
	}
	
	public native void simulateInputPortValue(int port, int value);
}
