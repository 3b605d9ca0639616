/*
 * Checks audio in both directions through the running app. The selected device's sound reaches the
 * speaker only while that device has audio. Talk sends the microphone through the AAC encoder to
 * device 101 as ADTS frames, whose headers follow the encoder's config.
 */
package com.cytatia.android.mrs;

import static com.cytatia.android.mrs.TestApp.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaCodec;
import android.media.MediaFormat;

import nativeengine.Engine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioTest {
	@Test
	public void theSelectedDeviceIsHeardWhenItHasAudio() {
		final int[] played = new int[1];
		// Adds up every byte that Robolectric's AudioTrack is given, across all tracks.
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> played[0] += data.length);
		MRS mrs = loggedIn();
		click(mrs.mDeviceList, 0);
		idle(1000);
		assertTrue(played[0] > 0);

		// The second device has no audio, so the player is released and the first device's stream
		// must not keep playing.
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
			// Real time is needed here because the microphone thread sleeps for as long as its
			// samples would take to record.
			run(1000);
			assertFalse(received.isEmpty());
			for (byte[] send : received) {
				assertTrue(send.length >= 500);
				for (int at = 0; at < send.length; at += frameLength(send, at)) {
					// 0xFF 0xF1 is the ADTS sync word for MPEG-4 without CRC, so each header is 7
					// bytes. In byte 2, 0x60 holds profile 01 (LC) and rate index 8 (16000 Hz),
					// which is the device's audio-out rate; the top two bits of byte 3 are the low
					// bits of the channel count.
					assertEquals((byte) 0xFF, send[at]);
					assertEquals((byte) 0xF1, send[at + 1]);
					assertEquals("AAC LC at 16000 Hz", 0x60, send[at + 2]);
					assertEquals("mono", 1, (send[at + 3] & 0xFF) >> 6);
				}
			}
			shadowOf(mrs).clickMenuItem(MRS.MENU_TALK);
			// The 300 ms pause lets sends already under way arrive before the list is cleared;
			// after that, 500 ms must bring nothing.
			run(300);
			received.clear();
			run(500);
			assertTrue(received.isEmpty());
		}
		// a failed Assign leaves nothing assigned, so the pair from before starts again
		shadowOf(mrs).clickMenuItem(MRS.MENU_TALK);
		assertFalse(mrs.mTransmitter.Assign(202, 0));
		assertTrue(mrs.mTransmitter.Assign(101, 0));
		assertTrue(mrs.mTransmitter.isRunning());
		// Stops the restarted transmitter so that its thread ends with the test.
		shadowOf(mrs).clickMenuItem(MRS.MENU_TALK);
	}

	@Test
	public void headersFollowTheEncodersConfigAndABatchKeepsItsFramesWhenItGrows() throws IOException {
		MRS mrs = loggedIn();
		click(mrs.mDeviceList, 0);
		shadowOf(mrs).clickMenuItem(MRS.MENU_TALK);
		// the looper does not run here, so only these buffers reach the transmitter
		encoded(mrs.mTransmitter, MediaCodec.BUFFER_FLAG_CODEC_CONFIG, new byte[] { 0x11, (byte) 0x88 });	// AAC LC, 48000 Hz, mono
		byte[] small = new byte[100], large = new byte[1000];
		Arrays.fill(small, (byte) 1);
		encoded(mrs.mTransmitter, 0, small);
		encoded(mrs.mTransmitter, 0, large);
		shadowOf(mrs).clickMenuItem(MRS.MENU_TALK);

		List<byte[]> received = Engine.get().device(101).received;
		assertEquals(1, received.size());
		byte[] send = received.get(0);
		// Each buffer gets its own 7-byte header and both arrive in one send, so the second header
		// starts at 7 + 100 = 107.
		assertEquals(7 + 100 + 7 + 1000, send.length);
		for (int at : new int[] { 0, 107 }) {
			// 0x4C is profile LC with rate index 3, which is 48000 Hz. It comes from the codec
			// config above, not from the device's 16000 Hz.
			assertEquals("AAC LC at 48000 Hz", 0x4C, send[at + 2]);
			assertEquals("mono", 1, (send[at + 3] & 0xFF) >> 6);
		}
		// The small frame's bytes must survive the batch growing to take the large one.
		assertArrayEquals(small, Arrays.copyOfRange(send, 7, 107));
	}

	/** Hands the transmitter an encoder's output buffer, as its codec's callback does. */
	private static void encoded(AudioOutTransmitter transmitter, int flags, byte[] data) throws IOException {
		MediaCodec codec = MediaCodec.createEncoderByType("audio/mp4a-latm");
		codec.configure(MediaFormat.createAudioFormat("audio/mp4a-latm", 48000, 1), null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
		codec.start();
		int input = codec.dequeueInputBuffer(0);
		codec.getInputBuffer(input).put(data);
		codec.queueInputBuffer(input, 0, data.length, 0, flags);
		MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
		int output;
		while ((output = codec.dequeueOutputBuffer(info, 0)) < 0) { }	// a format change comes first
		transmitter.onOutputBufferAvailable(codec, output, info);
		codec.release();
	}

	/** The 13-bit length of the ADTS frame at the offset, its header included; it must fit the send. */
	private static int frameLength(byte[] data, int at) {
		// Example: a 107-byte frame has 0 in the low two bits of byte 3, 0x0D in byte 4, and a
		// byte 5 that starts with bits 011, so the length is 13 << 3 | 3 = 107.
		int length = ((data[at + 3] & 0x03) << 11) | ((data[at + 4] & 0xFF) << 3) | ((data[at + 5] & 0xFF) >> 5);
		// A length above 7 means the walk always moves past a header, and the bound keeps each
		// frame inside the send.
		assertTrue(length > 7 && at + length <= data.length);
		return length;
	}
}
