// Stand-in for the native engine's library: Robolectric shadows that serve every `native` method
// of the app through Engine, and the window system's part for the VideoPlayer (a real Surface and
// surfaceCreated when it is attached to a window).
package nativeengine;

import android.graphics.SurfaceTexture;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.cytatia.android.mrs.AudioOutTransmitter;
import com.cytatia.android.mrs.AudioPlayer;
import com.cytatia.android.mrs.AudioStreamParameters;
import com.cytatia.android.mrs.DLog;
import com.cytatia.android.mrs.DeviceLocationMap;
import com.cytatia.android.mrs.IMediaStreamTarget;
import com.cytatia.android.mrs.MRS;
import com.cytatia.android.mrs.VideoPlayer;
import com.cytatia.android.mrs.VideoStreamParameters;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowViewGroup;

public class Shadows {
    @Implements(DLog.class)
    public static class DLogShadow {
        @Implementation
        protected static void X(int level, String msg) {
            Log.println(level, "MRS", msg);
        }
    }

    @Implements(MRS.class)
    public static class MRSShadow extends ShadowActivity {
        @Implementation
        protected boolean login(String server, String username, String password, boolean secure) {
            return Engine.get().login(server, username, password, secure);
        }

        @Implementation
        protected int[] getDeviceIDs() {
            return Engine.get().deviceIDs();
        }

        @Implementation
        protected String getDeviceName(int id) {
            Engine.Device d = Engine.get().device(id);
            return d == null ? "" : d.name;
        }

        @Implementation
        protected int getNumOutputPorts(int id) {
            Engine.Device d = Engine.get().device(id);
            return d == null ? 0 : d.outputs.length;
        }

        @Implementation
        protected String getOutputPortName(int id, int port) {
            Engine.Device d = Engine.get().device(id);
            return d == null ? "" : d.outputNames[port];
        }

        @Implementation
        protected int getOutputPortValue(int id, int port) {
            Engine.Device d = Engine.get().device(id);
            return d == null ? 0 : d.outputs[port];
        }

        @Implementation
        protected void setOutputPortValue(int id, int port, int value) {
            Engine.get().setOutputPortValue(id, port, value);
        }

        @Implementation
        protected int[] getDevicePosition(int id) {
            return Engine.get().position(id);
        }

        @Implementation
        protected long GetTimestamp() {
            return Engine.clock();
        }

        @Implementation
        protected void setStreamTarget(int id, int type, int channel, IMediaStreamTarget target) {
            Engine.get().setStreamTarget(id, type, channel, target);
        }
    }

    @Implements(VideoPlayer.class)
    public static class VideoPlayerShadow extends ShadowSurfaceView {
        private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
            private Surface surface;

            @Override
            public Surface getSurface() {
                if (surface == null) {
                    surface = new Surface(new SurfaceTexture(0));
                }
                return surface;
            }
        };

        @Implementation
        @Override
        protected SurfaceHolder getHolder() {
            return holder;
        }

        /**
         * Unlike Android, where SurfaceView calls surfaceCreated only after its surface has been
         * made, which happens some time after the view is attached, this shadow calls
         * surfaceCreated on every registered callback as soon as the view is attached, and again
         * on each later attach. It never follows with surfaceChanged, and the Surface it hands
         * over is made over a new SurfaceTexture rather than by the window.
         */
        @Implementation
        @Override
        protected void onAttachedToWindow() {
            for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
                callback.surfaceCreated(holder);
            }
        }

        @Implementation
        protected boolean FillVideoStreamParameters(int id, int channel, int profile, VideoStreamParameters p) {
            return Engine.get().fillVideo(id, channel, p);
        }

        @Implementation
        protected int getPTZEngineForVideoChannel(int id, int channel) {
            return Engine.get().ptzEngine(id, channel);
        }

        @Implementation
        protected void zoomPTZ(int id, int engine, int time) {
            Engine.get().ptz(id, "zoom engine " + engine + " time " + time);
        }

        @Implementation
        protected void movePTZ(int id, int engine, int time, int angle, int speed) {
            Engine.get().ptz(id, "move engine " + engine + " time " + time + " angle " + angle + " speed " + speed);
        }
    }

    @Implements(AudioPlayer.class)
    public static class AudioPlayerShadow {
        @Implementation
        protected boolean FillAudioStreamParameters(int id, int channel, AudioStreamParameters p) {
            return Engine.get().fillAudio(id, channel, p);
        }

        @Implementation
        protected byte[] RequestMP4AudioStreamHeader(int id, int channel) {
            return Engine.get().audioSpecificConfig(id, channel);
        }
    }

    @Implements(AudioOutTransmitter.class)
    public static class AudioOutTransmitterShadow {
        @Implementation
        protected boolean FillAudioOutStreamParameters(int id, int channel, AudioStreamParameters p) {
            return Engine.get().fillAudio(id, channel, p);
        }

        @Implementation
        protected void SendMediaToDevice(int id, int type, int channel, int frame, long time, byte[] data, int length) {
            Engine.get().receive(id, type, channel, frame, data, length);
        }

        @Implementation
        protected long GetTimestamp() {
            return Engine.clock();
        }
    }

    @Implements(DeviceLocationMap.class)
    public static class DeviceLocationMapShadow extends ShadowViewGroup {
        @Implementation
        protected void simulateInputPortValue(int port, int value) {
            Engine.get().simulateInputPortValue(port, value);
        }
    }
}
