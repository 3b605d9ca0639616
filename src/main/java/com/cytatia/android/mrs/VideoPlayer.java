/*
 * Shows one device channel through a VideoDecoder and turns touch gestures into camera control.
 * Assign reads the channel's stream parameters through native code and sets up the decoder. If the
 * surface exists, Assign configures and starts it; otherwise surfaceCreated does so once a device
 * is assigned. The decoder is returned to the caller as the packet target. Destroying the surface
 * detaches and releases it, so a new Assign is needed. Flings send a move, pinches a zoom, double
 * taps a callback; the first two only while a PTZ engine index is set.
 */
package com.cytatia.android.mrs;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class VideoPlayer extends SurfaceView implements SurfaceHolder.Callback
{
    public enum Orientation { PORTRAIT, LANDSCAPE_RIGHT, LANDSCAPE_LEFT }

    private VideoDecoder m_vdVideoDecoder;
    private Surface m_sSurface = null;
    private IVideoPlayerCallback m_vpcCallback;

    /**
     * -1 means no PTZ engine; gesture handlers send commands only for 0 or above.
     */
    private int m_iPTZEngineIndex;

    private ScaleGestureDetector mScaleGestureDetector;
    private GestureDetector mScrollGestureDetector;
    private GestureDetector mDoubleTapDetector;
    /**
     * Event time in ms of the last pinch end; flings within 500 ms after it are ignored.
     */
    private long lastScaleEvent;

    private int m_iDeviceID;
    private int m_iChannelIndex;

    /**
     * Picks the angle offset added to fling directions.
     */
    private Orientation m_or = Orientation.PORTRAIT;

    public VideoPlayer(Context context, IVideoPlayerCallback vpcCallback)
    {
        super(context);

        m_vpcCallback = vpcCallback;
        m_vdVideoDecoder = new VideoDecoder();
        m_iDeviceID = 0;
        m_iChannelIndex = -1;
        // No PTZ engine until a channel is assigned, as after Detach.
        m_iPTZEngineIndex = -1;

        getHolder().addCallback(this);

        AddGestureDetectors(context);
    }

    private void AddGestureDetectors(Context context)
    {
        mScrollGestureDetector = new GestureDetector(context, new
                GestureDetector.SimpleOnGestureListener()
                {
                    @Override
                    public boolean onFling(MotionEvent event1, MotionEvent event2,
                                           float velocityX, float velocityY)
                    {
                        if (event2.getEventTime() - lastScaleEvent > 500)
                        {
                            float deltaX = event2.getX() - event1.getX();
                            float deltaY = event2.getY() - event1.getY();
                            final int[] vIncrements = new int[] {180, 90, 270};

                            DLog.X(DLog.WARN, "Video player scroll gesture: " + deltaX + ", " + deltaY);

                            if (m_iPTZEngineIndex >= 0)
                            {
                                double dMove = Math.sqrt(deltaX * deltaX + deltaY * deltaY);
                                // Time grows with swipe length: a 400 px swipe gives 400 * 0.2 /
                                // 80 * 1000 = 1000.
                                int iTimeDelta = (int)(dMove * 0.2 / 80 * 1000);
                                // Angle in degrees is 0 for a straight downward swipe, then
                                // shifted by the orientation offset into 0..359.
                                double dAngle = Math.atan2(-deltaX, deltaY) / (Math.PI / 180);
                                // Offsets by ordinal: PORTRAIT 180, LANDSCAPE_RIGHT 90,
                                // LANDSCAPE_LEFT 270. The angle lies in -180..180, so adding 360
                                // keeps the sum positive before the modulo; a rightward swipe
                                // gives -90 + 180 + 360 = 450, which is 90 in portrait.
                                int iAngleDelta = vIncrements[m_or.ordinal()];
                                int iAngle = ((int)dAngle + iAngleDelta + 360) % 360;

                                DLog.X(DLog.WARN, "PTZ move: time: " + iTimeDelta + " angle: " + iAngle + " speed: 80");
                                movePTZ(m_iDeviceID, m_iPTZEngineIndex, iTimeDelta, iAngle, 80);
                            }
                        }

                        return true;
                    }
                }
        );

        mScaleGestureDetector = new ScaleGestureDetector(context, new
                ScaleGestureDetector.SimpleOnScaleGestureListener()
                {
                    private float initialSpan;

                    @Override
                    public boolean onScaleBegin(ScaleGestureDetector detector)
                    {
                        initialSpan = detector.getCurrentSpan();
                        return true;
                    }

                    @Override
                    public void onScaleEnd(ScaleGestureDetector detector)
                    {
                        float ratio = detector.getCurrentSpan() / initialSpan;
                        DLog.X(DLog.WARN, "Video player zoom gesture: " + ratio);

                        if (m_iPTZEngineIndex >= 0)
                        {
                            // Pinching in gives a negative time: span 200 to 100 gives ratio 0.5,
                            // then -2, then -400; spreading 100 to 150 gives 300.
                            if (ratio < 1.0f)
                                ratio = -1.0f / ratio;
                            int iTimeDelta = (int) (ratio * 200.0f);
                            DLog.X(DLog.WARN, "PTZ zoom: time: " + iTimeDelta);
                            zoomPTZ(m_iDeviceID, m_iPTZEngineIndex, iTimeDelta);
                        }

                        // Set even without a PTZ engine, so a fling right after the pinch is still
                        // ignored.
                        lastScaleEvent = detector.getEventTime();
                    }
                }
        );

        mDoubleTapDetector = new GestureDetector(context, new
                GestureDetector.SimpleOnGestureListener()
                {
                    @Override
                    public boolean onDoubleTapEvent(MotionEvent event)
                    {
                        // Reacts to the release of the second tap only, so one double tap fires
                        // the callback once.
                        if (event.getActionMasked() == MotionEvent.ACTION_UP)
                        {
                            m_vpcCallback.onDoubleTapVideoWindow();
                            return true;
                        }

                        return false;
                    }
                }
        );
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Every event reaches all three detectors, and returning true keeps the rest of the
        // gesture coming to this view.
        mScaleGestureDetector.onTouchEvent(event);
        mScrollGestureDetector.onTouchEvent(event);
        mDoubleTapDetector.onTouchEvent(event);

        return true;
    }

    /**
     * Returns the decoder, or null if parameters are unavailable or setup fails. Without a surface
     * the decoder is only set up, but the channel is still recorded, so surfaceCreated configures
     * and starts it later. Profile 0 is requested.
     */
    public IMediaStreamTarget Assign(int iDeviceID, int iChannelIndex)
    {
        boolean bSuccess = false;
        VideoStreamParameters vspParameters = new VideoStreamParameters();

        if(FillVideoStreamParameters(iDeviceID, iChannelIndex, 0, vspParameters))
        {
            bSuccess = m_vdVideoDecoder.SetupFormat(vspParameters);
            if (bSuccess)
            {
                if (m_sSurface != null)
                {
                    bSuccess = m_vdVideoDecoder.Configure(m_sSurface);
                    if (bSuccess)
                        m_vdVideoDecoder.Start();
                }

                if(bSuccess)
                {
                    m_iDeviceID = iDeviceID;
                    m_iChannelIndex = iChannelIndex;

                    m_iPTZEngineIndex = getPTZEngineForVideoChannel(iDeviceID, iChannelIndex);

                    return m_vdVideoDecoder;
                }
            }
        }

        return null;
    }

    public int getDeviceID()
    {
        return m_iDeviceID;
    }

    public int getChannelIndex() { return m_iChannelIndex; }

    /**
     * A device ID of 0 or below counts as unassigned, as set by the constructor and Detach.
     */
    public boolean IsAssigned() { return m_iDeviceID > 0; }

    public boolean IsVideoChannelEnabled(int iDeviceID, int iChannelIndex)
    {
        VideoStreamParameters vspParameters = new VideoStreamParameters();
        // Enabled means the native call could fill profile-0 parameters; the filled values are
        // discarded.
        return FillVideoStreamParameters(iDeviceID, iChannelIndex, 0, vspParameters);
    }

    public long getLastPresentationTimestamp()
    {
        return m_vdVideoDecoder.getLastPresentationTimestamp();
    }

    /**
     * With the codec released, the channel must be assigned again before video resumes.
     */
    public void Detach()
    {
        m_iDeviceID = 0;
        m_iChannelIndex = -1;
        m_iPTZEngineIndex = -1;

        m_vdVideoDecoder.Release();
    }

    public void surfaceCreated(SurfaceHolder holder)
    {
        DLog.X(DLog.INFO, "Video player surface has been created!");
        m_sSurface = holder.getSurface();

        // Configures a decoder that Assign set up before the surface existed.
        if(IsAssigned() && m_vdVideoDecoder.Configure(m_sSurface))
            m_vdVideoDecoder.Start();
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {
        DLog.X(DLog.INFO, "Video player surface has changed!");
    }

    public void surfaceDestroyed(SurfaceHolder holder)
    {
        DLog.X(DLog.INFO, "Video player surface has been destroyed!");
        // Cleared before Detach so a later Assign does not configure the decoder with this
        // surface.
        m_sSurface = null;

        Detach();
    }

    /**
     * Implemented in native code through JNI; fills vspParameters and reports success.
     */
    private native boolean FillVideoStreamParameters(int iDeviceID, int iChannelIndex, int iProfileID, VideoStreamParameters vspParameters);
    public native int getPTZEngineForVideoChannel(int iDeviceID, int iChannelIndex);
    public native void zoomPTZ(int iDeviceID, int iEngineIndex, int iTime);
    public native void movePTZ(int iDeviceID, int iEngineIndex, int iTime, int iAngle, int iSpeed);
}
