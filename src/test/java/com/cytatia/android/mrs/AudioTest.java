package com.cytatia.android.mrs;

import static com.cytatia.android.mrs.TestApp.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import nativeengine.Engine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioTest {
	@Test
	public void theSelectedDeviceIsHeardWhenItHasAudio() {
		final int[] played = new int[1];
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> played[0] += data.length);
		MRS mrs = loggedIn();
		click(mrs.mDeviceList, 0);
		idle(1000);
		assertTrue(played[0] > 0);

		click(mrs.mDeviceList, 1);
		assertEquals(0, mrs.mAudioPlayer.getDeviceID());
		played[0] = 0;
		idle(1000);
		assertEquals(0, played[0]);
	}

	@Test
	public void talkSendsADTSFramesUntilStoppedAndStartsAgain() throws InterruptedException {
		MRS mrs = loggedIn();
		click(mrs.mDeviceList, 0);
		List<byte[]> received = Engine.get().device(101).received;
		for (int round = 0; round < 2; round++) {
			shadowOf(mrs).clickMenuItem(MRS.MENU_TALK);
			assertTrue(mrs.mTransmitter.isRunning());
			run(1000);
			assertFalse(received.isEmpty());
			for (byte[] send : received) {
				assertTrue(send.length >= 500);
				for (int at = 0; at < send.length; at += frameLength(send, at)) {
					assertEquals((byte) 0xFF, send[at]);
					assertEquals((byte) 0xF1, send[at + 1]);
					assertEquals("AAC LC at 16000 Hz", 0x60, send[at + 2]);
					assertEquals("mono", 1, (send[at + 3] & 0xFF) >> 6);
				}
			}
			shadowOf(mrs).clickMenuItem(MRS.MENU_TALK);
			run(300);
			received.clear();
			run(500);
			assertTrue(received.isEmpty());
		}
	}

	/** The 13-bit length of the ADTS frame at the offset, its header included; it must fit the send. */
	private static int frameLength(byte[] data, int at) {
		int length = ((data[at + 3] & 0x03) << 11) | ((data[at + 4] & 0xFF) << 3) | ((data[at + 5] & 0xFF) >> 5);
		assertTrue(length > 7 && at + length <= data.length);
		return length;
	}
}
