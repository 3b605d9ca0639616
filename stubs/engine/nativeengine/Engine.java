// Stand-in for the native engine behind the app's `native` methods, for the server that it logs in
// to and for the devices behind that server (none of them can be had here). The Robolectric shadows
// in Shadows.java hand every `native` call to it.
package nativeengine;

import android.app.Application;
import android.media.AudioRecord;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.cytatia.android.mrs.AudioStreamParameters;
import com.cytatia.android.mrs.IMediaStreamTarget;
import com.cytatia.android.mrs.VideoStreamParameters;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaCodec;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Engine {
    public static final String TAG = "Engine";
    // stream type of audio, as the app numbers it; all others here are video
    public static final int AUDIO_STREAM = 2;
    // packet flag of a key frame
    public static final int KEY_FRAME = 16;
    static final int[] ADTS_RATES = { 96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350 };

    /** A device with a fixed configuration, which keeps what it is told. */
    public static class Device {
        public final int id;
        public final String name;
        public final VideoStreamParameters[] video;
        public final int[] ptzEngines;         // per video channel, -1 for none
        public final AudioStreamParameters audio;  // its audio and audio-out channel 0, null for none
        public final String[] outputNames;
        public final int[] outputs, inputs = new int[2];
        public final int latitudeE6, longitudeE6;
        public final List<String> ptzCommands = Collections.synchronizedList(new ArrayList<String>());
        public final List<byte[]> received = Collections.synchronizedList(new ArrayList<byte[]>());
        final Map<String, Runnable> streams = new HashMap<String, Runnable>();

        Device(int id, String name, VideoStreamParameters[] video, int[] ptzEngines, AudioStreamParameters audio,
               String[] outputNames, int latitudeE6, int longitudeE6) {
            this.id = id;
            this.name = name;
            this.video = video;
            this.ptzEngines = ptzEngines;
            this.audio = audio;
            this.outputNames = outputNames;
            this.outputs = new int[outputNames.length];
            this.latitudeE6 = latitudeE6;
            this.longitudeE6 = longitudeE6;
        }
    }

    private static Engine instance;
    private final Application app;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean loggedIn;
    private Device positionAsked;
    public final Device[] devices = {
        new Device(101, "Patrol unit",
            new VideoStreamParameters[] { video("H264", 1280, 720, 10, 400000), video("VP8", 640, 480, 5, 200000) },
            new int[] { 0, -1 }, audio(16000, 1, 32000), new String[] { "Siren", "", "Floodlight", "" },
            52370216, 4895168),
        new Device(202, "Gate camera",
            new VideoStreamParameters[] { video("H264", 640, 360, 10, 200000) },
            new int[] { -1 }, null, new String[] { "Gate", "" }, 48856613, 2352222)
    };

    /** One engine a run of the app: a new Application is a new process. */
    public static synchronized Engine get() {
        Application app = RuntimeEnvironment.getApplication();
        if (instance == null || instance.app != app) {
            instance = new Engine(app);
        }
        return instance;
    }

    private Engine(Application app) {
        this.app = app;
        // Robolectric's codecs pass data through; these get buffers large enough for the packets.
        for (String mime : new String[] { "video/avc", "video/x-vnd.on2.vp8" }) {
            ShadowMediaCodec.addDecoder(mime, passThrough(262144));
        }
        ShadowMediaCodec.addDecoder("audio/mp4a-latm", passThrough(4096));
        ShadowMediaCodec.addEncoder("audio/mp4a-latm", passThrough(4096));
        ShadowAudioRecord.setSourceProvider(new ShadowAudioRecord.AudioRecordSourceProvider() {
            public ShadowAudioRecord.AudioRecordSource get(AudioRecord record) {
                return new Microphone(record.getSampleRate(), record.getChannelCount());
            }
        });
    }

    private static ShadowMediaCodec.CodecConfig passThrough(int size) {
        return new ShadowMediaCodec.CodecConfig(size, size, (in, out) -> out.put(in));
    }

    /** A microphone that hears a 440 Hz tone and, like a real one, takes its time to fill a read. */
    static class Microphone implements ShadowAudioRecord.AudioRecordSource {
        private final int rate, channels;
        private long sample;

        Microphone(int rate, int channels) {
            this.rate = rate;
            this.channels = channels;
        }

        @Override
        public int readInShortArray(short[] data, int offset, int size, boolean isBlocking) {
            try {
                Thread.sleep(size * 1000L / channels / rate);
            } catch (InterruptedException e) {
                return 0;
            }
            for (int i = 0; i < size; i++) {
                data[offset + i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * (sample + i / channels) / rate));
            }
            sample += size / channels;
            return size;
        }
    }

    private static VideoStreamParameters video(String codec, int width, int height, int frameRate, int bitrate) {
        VideoStreamParameters v = new VideoStreamParameters();
        v.m_strCodec = codec;
        v.m_iWidth = width;
        v.m_iHeight = height;
        v.m_iFrameRate = frameRate;
        v.m_iBitrate = bitrate;
        v.m_bActive = true;
        return v;
    }

    private static AudioStreamParameters audio(int rate, int channels, int bitrate) {
        AudioStreamParameters a = new AudioStreamParameters();
        a.m_strCodec = "AAC";
        a.m_iSampleRate = rate;
        a.m_iNumSubChannels = channels;
        a.m_iBitrate = bitrate;
        a.m_bEnabled = true;
        return a;
    }

    /** The engine's clock, in microseconds like the codecs' presentation times. */
    public static long clock() {
        return SystemClock.uptimeMillis() * 1000;
    }

    synchronized boolean login(String server, String username, String password, boolean secure) {
        loggedIn = server.length() > 0 && username.length() > 0;
        Log.i(TAG, "Login to " + server + " as " + username + (secure ? " (secure)" : "") + (loggedIn ? " accepted" : " refused"));
        return loggedIn;
    }

    public synchronized Device device(int id) {
        for (Device d : devices) {
            if (loggedIn && d.id == id) {
                return d;
            }
        }
        return null;
    }

    synchronized int[] deviceIDs() {
        int[] ids = new int[loggedIn ? devices.length : 0];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = devices[i].id;
        }
        return ids;
    }

    synchronized int[] position(int id) {
        positionAsked = device(id);
        return positionAsked == null ? new int[2] : new int[] { positionAsked.latitudeE6, positionAsked.longitudeE6 };
    }

    synchronized void simulateInputPortValue(int port, int value) {
        if (positionAsked != null) {
            positionAsked.inputs[port] = value;
            Log.i(TAG, positionAsked.name + ": input port " + port + " = " + value);
        }
    }

    synchronized void setOutputPortValue(int id, int port, int value) {
        Device d = device(id);
        if (d != null) {
            d.outputs[port] = value;
            Log.i(TAG, d.name + ": output port " + port + " = " + value);
        }
    }

    synchronized boolean fillVideo(int id, int channel, VideoStreamParameters p) {
        Device d = device(id);
        if (d == null || channel < 0 || channel >= d.video.length) {
            return false;
        }
        VideoStreamParameters v = d.video[channel];
        p.m_strCodec = v.m_strCodec;
        p.m_iWidth = v.m_iWidth;
        p.m_iHeight = v.m_iHeight;
        p.m_iFrameRate = v.m_iFrameRate;
        p.m_iBitrate = v.m_iBitrate;
        p.m_bActive = v.m_bActive;
        return true;
    }

    int ptzEngine(int id, int channel) {
        Device d = device(id);
        return d == null || channel < 0 || channel >= d.ptzEngines.length ? -1 : d.ptzEngines[channel];
    }

    void ptz(int id, String command) {
        Device d = device(id);
        if (d != null) {
            d.ptzCommands.add(command);
            Log.i(TAG, d.name + ": PTZ " + command);
        }
    }

    /** Fills the device's audio or audio-out channel, which share one configuration; only channel 0 exists. */
    synchronized boolean fillAudio(int id, int channel, AudioStreamParameters p) {
        Device d = device(id);
        AudioStreamParameters a = d == null || channel != 0 ? null : d.audio;
        if (a == null) {
            return false;
        }
        p.m_strCodec = a.m_strCodec;
        p.m_iSampleRate = a.m_iSampleRate;
        p.m_iNumSubChannels = a.m_iNumSubChannels;
        p.m_iBitrate = a.m_iBitrate;
        p.m_bEnabled = a.m_bEnabled;
        return true;
    }

    private static int rateIndex(int rate) {
        int i = 0;
        while (i < ADTS_RATES.length - 1 && ADTS_RATES[i] != rate) {
            i++;
        }
        return i;
    }

    /** AudioSpecificConfig of AAC LC (object type 2) at the channel's rate and channels. */
    byte[] audioSpecificConfig(int id, int channel) {
        AudioStreamParameters a = new AudioStreamParameters();
        if (!fillAudio(id, channel, a)) {
            return null;
        }
        int index = rateIndex(a.m_iSampleRate);
        return new byte[] { (byte) ((2 << 3) | (index >> 1)), (byte) (((index & 1) << 7) | (a.m_iNumSubChannels << 3)) };
    }

    /** An AAC LC frame of the given payload size behind its 7-byte ADTS header. */
    static byte[] adtsFrame(int rate, int channels, int payload, byte fill) {
        int length = payload + 7, index = rateIndex(rate);
        byte[] frame = new byte[length];
        Arrays.fill(frame, fill);
        byte[] header = { (byte) 0xFF, (byte) 0xF1, (byte) ((1 << 6) | (index << 2) | (channels >> 2)),
            (byte) (((channels & 3) << 6) | (length >> 11)), (byte) (length >> 3), (byte) (((length & 7) << 5) | 0x1F), (byte) 0xFC };
        System.arraycopy(header, 0, frame, 0, 7);
        return frame;
    }

    /** Sends the stream's packets to the target on the main looper at a steady rate; null stops it. */
    synchronized void setStreamTarget(int id, final int type, int channel, final IMediaStreamTarget target) {
        Device d = device(id);
        if (d == null || (type == AUDIO_STREAM ? d.audio == null : channel >= d.video.length)) {
            return;
        }
        Runnable old = d.streams.remove(type + "/" + channel);
        if (old != null) {
            handler.removeCallbacks(old);
        }
        Log.i(TAG, d.name + ": stream " + type + " channel " + channel + (target == null ? " stopped" : " started"));
        if (target == null) {
            return;
        }
        final int interval, size;
        final AudioStreamParameters a = type == AUDIO_STREAM ? d.audio : null;
        if (a != null) {
            interval = 1024 * 1000 / a.m_iSampleRate;
            size = a.m_iBitrate * 1024 / a.m_iSampleRate / 8;
        } else {
            VideoStreamParameters v = d.video[channel];
            interval = 1000 / v.m_iFrameRate;
            size = v.m_iBitrate / 8 / v.m_iFrameRate;
        }
        Runnable sender = new Runnable() {
            int frame = 0;

            public void run() {
                if (a != null) {
                    target.EnqueueMediaPacket(0, clock(), adtsFrame(a.m_iSampleRate, a.m_iNumSubChannels, size, (byte) frame));
                } else {
                    // a key frame first and then once every 10 frames, 4 times the size of the others
                    boolean key = frame % 10 == 0;
                    byte[] data = new byte[key ? size * 4 : size];
                    Arrays.fill(data, (byte) frame);
                    target.EnqueueMediaPacket(key ? KEY_FRAME : 0, clock(), data);
                }
                frame++;
                handler.postDelayed(this, interval);
            }
        };
        d.streams.put(type + "/" + channel, sender);
        handler.post(sender);
    }

    void receive(int id, int type, int channel, int frame, byte[] data, int length) {
        Device d = device(id);
        if (d != null) {
            d.received.add(Arrays.copyOf(data, length));
            Log.i(TAG, d.name + ": got frame " + frame + " of stream " + type + " channel " + channel + ", " + length + " bytes");
        }
    }
}
