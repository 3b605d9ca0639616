/*
 * Checks the output-port table and the device map against the Engine's device records. The tests
 * cover port names and states, port writes, map centring, the marker tap, and the input-port pulse
 * sent by holding still on the map.
 */
package com.cytatia.android.mrs;

import static com.cytatia.android.mrs.TestApp.*;
import static org.junit.Assert.*;

import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;

import nativeengine.Engine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PortsMapTest {
	@Test
	public void portsShowTheirNamesAndBoxesAndSetTheDevice() {
		MRS mrs = loggedIn();
		Engine.Device device = Engine.get().device(101);
		// Set before the device is chosen, so the table reads 5; any nonzero value shows as
		// checked.
		device.outputs[2] = 5;
		click(mrs.mDeviceList, 0);
		assertEquals(4, mrs.mPortsTable.getCount());
		// Empty names appear as "Port" followed by the 1-based index.
		String[] names = { "Siren", "Port 2", "Floodlight", "Port 4" };
		for (int i = 0; i < 4; i++) {
			View row = row(mrs, i);
			assertEquals(names[i], ((TextView) row.findViewById(R.id.textView1)).getText().toString());
			assertEquals(i == 2, ((CheckBox) row.findViewById(R.id.checkBox1)).isChecked());
		}
		CheckBox box = row(mrs, 0).findViewById(R.id.checkBox1);
		box.performClick();
		// Each click writes 1 or 0 to the device through setOutputPortValue.
		assertEquals(1, device.outputs[0]);
		box.performClick();
		assertEquals(0, device.outputs[0]);
		row(mrs, 2).findViewById(R.id.checkBox1).performClick();
		// Unchecking writes 0 over the earlier 5.
		assertEquals(0, device.outputs[2]);

		click(mrs.mDeviceList, 1);
		// The Gate camera gets a new table with its two ports.
		assertEquals(2, mrs.mPortsTable.getCount());
		assertEquals("Gate", ((TextView) row(mrs, 0).findViewById(R.id.textView1)).getText().toString());
	}

	private static View row(MRS mrs, int position) {
		// Builds the row straight from the adapter, so no layout pass is needed.
		return mrs.mPortsTable.getAdapter().getView(position, null, mrs.mPortsTable);
	}

	@Test
	public void theMapShowsTheDeviceAndTapsOnItsPin() {
		MRS mrs = loggedIn();
		click(mrs.mDeviceList, 1);
		DeviceLocationMap map = mrs.mMap;
		int span = map.getLatitudeSpan();
		assertTrue(span > 0);
		// The center sits a quarter span north of the device, so its pin shows three quarters of
		// the way down the view, where the tap below lands.
		assertEquals(new GeoPoint(48856613 + span / 4, 2352222), map.getMapCenter());

		final boolean[] tapped = new boolean[1];
		map.setOnMarkerTapListener(() -> tapped[0] = true);
		touch(map, MotionEvent.ACTION_DOWN, map.getWidth() / 2, map.getHeight() * 3 / 4);
		touch(map, MotionEvent.ACTION_UP, map.getWidth() / 2, map.getHeight() * 3 / 4);
		assertTrue(tapped[0]);

		map.setHybrid(true);
		assertTrue(map.isSatellite() && map.isTraffic());
		// While centring is off, a new location leaves the view where it is; turning centring back
		// on jumps to the new location.
		map.setCentered(false);
		map.setDeviceLocation(new GeoPoint(0, 0));
		assertEquals(48856613 + span / 4, map.getMapCenter().getLatitudeE6());
		map.setCentered(true);
		assertEquals(new GeoPoint(span / 4, 0), map.getMapCenter());
	}

	@Test
	public void holdingStillPulsesInputPortZeroAndPanningCancels() throws InterruptedException {
		MRS mrs = loggedIn();
		click(mrs.mDeviceList, 0);
		int[] inputs = Engine.get().device(101).inputs;
		touch(mrs.mMap, MotionEvent.ACTION_DOWN, 100, 100);
		touch(mrs.mMap, MotionEvent.ACTION_MOVE, 140, 100);
		// Uses real sleeps because the map times the hold on its own thread; moving 40 px cancels
		// the pulse.
		Thread.sleep(3300);
		assertEquals(0, inputs[0]);
		touch(mrs.mMap, MotionEvent.ACTION_UP, 140, 100);

		touch(mrs.mMap, MotionEvent.ACTION_DOWN, 100, 100);
		touch(mrs.mMap, MotionEvent.ACTION_MOVE, 100, 100);
		// Holding still for 3.5 s sets input 0 of device 101, the last device whose position was
		// asked, and 2 s later the input is back at 0.
		Thread.sleep(3500);
		assertEquals(1, inputs[0]);
		Thread.sleep(2000);
		assertEquals(0, inputs[0]);
	}
}
