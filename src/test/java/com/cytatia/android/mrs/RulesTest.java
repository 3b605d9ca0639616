/*
 * Unit checks of single rules: the order of saved logins and how entries merge, duplicate ids in
 * tables, logging, and the video decoder's key-frame gate and packet staging.
 */
package com.cytatia.android.mrs;

import static com.cytatia.android.mrs.TestApp.*;
import static org.junit.Assert.*;

import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
	@Test
	public void addLoginTuppleKeepsTheNewestFirstAndOneEntryAPair() {
		MRSSettings settings = new MRSSettings();
		settings.addLoginTupple("a", "anna", "1", false);
		settings.addLoginTupple("b", "anna", "2", true);
		// The same server and user replace their entry, which moves to the front with the new
		// password and secure flag.
		settings.addLoginTupple("a", "anna", "3", true);
		assertEquals(2, settings.mServerList.size());
		assertEquals("a", settings.mServerList.get(0).get(MRSSettings.SERVER));
		assertEquals("3", settings.mServerList.get(0).get(MRSSettings.PASSWORD));
		assertEquals(MRSSettings.YES, settings.mServerList.get(0).get(MRSSettings.SECURE));
		assertEquals("b", settings.mServerList.get(1).get(MRSSettings.SERVER));
	}

	@Test
	public void tablesRefuseASecondEntryWithTheSameId() {
		MRS mrs = start();
		assertTrue(mrs.mDeviceList.add(new NameIdPair("one", 1)));
		// add reports the duplicate by returning false and leaves the table unchanged.
		assertFalse(mrs.mDeviceList.add(new NameIdPair("again", 1)));
		assertTrue(mrs.mPortsTable.add(new Ports(3, "", 0, 0)));
		assertFalse(mrs.mPortsTable.add(new Ports(3, "again", 0, 0)));
		assertEquals(1, mrs.mPortsTable.getCount());
	}

	@Test
	public void dLogReachesTheAndroidLogAtItsLevel() {
		DLog.X(DLog.WARN, "warned");
		DLog.d("debugged");
		assertEquals(Log.WARN, ShadowLog.getLogsForTag("MRS").get(0).type);
		assertEquals(Log.DEBUG, ShadowLog.getLogsForTag("MRS").get(1).type);
	}

	@Test
	public void videoDecoderDropsPacketsBeforeAKeyFrameAndStagesWhileNoInputBufferIsFree() {
		VideoStreamParameters format = new VideoStreamParameters();
		format.m_strCodec = "H264";
		format.m_iWidth = 320;
		format.m_iHeight = 240;
		VideoDecoder decoder = new VideoDecoder();
		assertTrue(decoder.SetupFormat(format) && decoder.Configure(null) && decoder.Start());
		// A packet with flag 0 before any key frame is refused; 16 is the key-frame flag.
		assertFalse(decoder.EnqueueMediaPacket(0, 1000, new byte[100]));
		assertTrue(decoder.EnqueueMediaPacket(16, 2000, new byte[100]));
		assertTrue(decoder.EnqueueMediaPacket(0, 3000, new byte[100]));
		idle(0);
		// both staged packets went to the first free buffer, under the first one's time
		assertEquals(2000, decoder.getLastPresentationTimestamp());
		// With a buffer free again, this packet gets a buffer and a time of its own.
		assertTrue(decoder.EnqueueMediaPacket(0, 4000, new byte[100]));
		idle(0);
		assertEquals(4000, decoder.getLastPresentationTimestamp());
	}
}
