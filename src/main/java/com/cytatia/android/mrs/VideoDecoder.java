/*
 * Feeds compressed video packets into an asynchronous Android MediaCodec decoder that renders to a
 * Surface. SetupFormat builds the format and codec, Configure binds the surface and resets stream
 * state, and Start begins decoding, in that order. Each packet goes straight into a free codec
 * input buffer whose index onInputBufferAvailable saved, or is staged in a byte array that the
 * next input-buffer callback drains. Both paths share that state under the object lock. A codec
 * error rebuilds and restarts the decoder with the stored format and surface.
 */
package com.cytatia.android.mrs;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.support.annotation.NonNull;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.util.LinkedList;

public class VideoDecoder extends MediaCodec.Callback implements IMediaStreamTarget
{
    /**
     * Flag bit checked in EnqueueMediaPacket; after Configure or a restart, packets are dropped
     * until one carries it.
     */
    private static final int MP_VERY_IMPORTANT_FRAME = 16;
    /**
     * Staging capacity in bytes (1 MiB), used while the codec has no free input buffer.
     */
    private static final int InputBufferSize = 1048576;

    private MediaCodec m_mcCodec = null;
    private MediaFormat m_mfInputFormat = null;
    /**
     * Codec input buffer indices saved while nothing was staged; each is taken once, and all are
     * cleared when the codec they belong to is released or rebuilt.
     */
    private LinkedList<Integer> m_lliAvailableInputBuffersQueue = null;
    private String m_strCodecMimeType;
    private byte[] m_vbInputBuffer = null;
    private int m_iInputBufferPos = 0;
    /**
     * PTS of the packet appended while the staging position was 0; all staged bytes go out with
     * it.
     */
    private long m_tsInputBufferTS = 0;
    private long m_iLastPresentationTS = 0;

    private boolean m_bFindHeader = true;

    private Surface mSurface;

    public VideoDecoder ()
    {
        m_lliAvailableInputBuffersQueue = new LinkedList<Integer>();
        m_vbInputBuffer = new byte[InputBufferSize];
    }

    public long getLastPresentationTimestamp()
    {
        return m_iLastPresentationTS;
    }

    /**
     * Replaces any existing decoder with a new, unconfigured one and returns false after releasing
     * on failure. Non-positive width or height leaves the format null. Both maximum keys get the
     * larger side, e.g. 1280x720 sets 1280 and 1280, so the limits also cover 720x1280.
     */
    public synchronized boolean SetupFormat(VideoStreamParameters sValues)
    {
        boolean bSuccess = false;
        m_strCodecMimeType = CodecMimeTypes.getMimeFromName(sValues.m_strCodec);

        int iWidth = sValues.m_iWidth, iHeight = sValues.m_iHeight;
        int iMaxDimension = iWidth > iHeight ? iWidth : iHeight;

        try
        {
            if(iWidth > 0 && iHeight > 0) {
                m_mfInputFormat = MediaFormat.createVideoFormat(m_strCodecMimeType, iWidth, iHeight);

                m_mfInputFormat.setInteger(MediaFormat.KEY_MAX_WIDTH, iMaxDimension);
                m_mfInputFormat.setInteger(MediaFormat.KEY_MAX_HEIGHT, iMaxDimension);
            } else
                m_mfInputFormat = null;

            if (m_mcCodec != null)
            {
                m_mcCodec.stop();
                m_mcCodec.release();
                m_mcCodec = null;
            }

            m_mcCodec = MediaCodec.createDecoderByType(m_strCodecMimeType);
            m_mcCodec.setCallback(this);

            bSuccess = true;
        }
        catch(Exception exc)
        {
            DLog.X(DLog.ERR, "Failed to initialize android video decoder format: " + exc.getMessage());
            Release();
        }

        return bSuccess;
    }

    /**
     * Needs the MIME type set by SetupFormat, and recreates the decoder if Release removed it.
     * Resets staging, the last timestamp and the key-frame wait.
     */
    public synchronized boolean Configure(Surface sSurface)
    {
        boolean bSuccess = true;

        try
        {
            if (m_mcCodec == null) {
                m_mcCodec = MediaCodec.createDecoderByType(m_strCodecMimeType);
                m_mcCodec.setCallback(this);
            }

            mSurface = sSurface;

            m_mcCodec.configure(m_mfInputFormat, sSurface, null, 0);
            m_iInputBufferPos = 0;
            m_iLastPresentationTS = 0;
            m_bFindHeader = true;
        }
        catch (Exception exc)
        {
            DLog.X(DLog.ERR, "Failed to configure android video decoder: " + exc.getMessage());
            Release();
            bSuccess = false;
        }

        return bSuccess;
    }

    public synchronized boolean Start()
    {
        if(m_mcCodec == null)
            return false;

        m_mcCodec.start();
        return true;
    }

    @Override
    public synchronized boolean EnqueueMediaPacket(int iFlags, long tsPTS, byte[] vbData)
    {
        if(m_mcCodec == null)
            return false;

        // Drop packets until the first key frame arrives
        if(m_bFindHeader)
        {
            if((iFlags & MP_VERY_IMPORTANT_FRAME) == MP_VERY_IMPORTANT_FRAME)
                m_bFindHeader = false;
            else
                return false;
        }

        int iSize = vbData.length;
        // A codec buffer is used only when one was saved; otherwise the packet is appended to
        // staging, or dropped with false if it would not fit.
        Integer iAvailableInputBufferIndex = m_lliAvailableInputBuffersQueue.peek();
        if(iAvailableInputBufferIndex == null)
         {
            if (m_iInputBufferPos + iSize <= InputBufferSize)
            {
                System.arraycopy(vbData, 0, m_vbInputBuffer, m_iInputBufferPos, iSize);
                if(m_iInputBufferPos == 0)
                    m_tsInputBufferTS = tsPTS;
                m_iInputBufferPos += iSize;

                return true;
            }

            return false;
        }
        else
        {
            int iBufferIndex = iAvailableInputBufferIndex;
            m_lliAvailableInputBuffersQueue.remove();
            final ByteBuffer vbInputBuffer = m_mcCodec.getInputBuffer(iBufferIndex);
            vbInputBuffer.put(vbData);
            m_mcCodec.queueInputBuffer(iBufferIndex, 0, iSize, tsPTS, 0);
        }

        return true;
    }

    /**
     * After this, Configure must run before packets are accepted again; staged bytes remain until
     * Configure sets the position to 0.
     */
    public synchronized void Release()
    {
        if(m_mcCodec == null)
            return;

        m_mcCodec.stop();
        m_mcCodec.reset();
        m_mcCodec.release();

        m_mcCodec = null;

        m_lliAvailableInputBuffersQueue.clear();        
    }

    /**
     * Runs on the codec's callback thread under the same lock as EnqueueMediaPacket; with nothing
     * staged, the index is kept for the next packet.
     */
    @Override
    public synchronized void onInputBufferAvailable(@NonNull MediaCodec mc, int iBufferIndex)
    {
        // Everything staged goes out as one input buffer, as far as it holds; the rest moves to the
        // front and waits for the next buffer. Once all is out the position is 0, so later packets
        // start fresh.
        if(m_iInputBufferPos > 0)
        {
            final ByteBuffer vbInputBuffer = m_mcCodec.getInputBuffer(iBufferIndex);
            // Example: 5000 staged bytes at TS 100 and a buffer with 4096 bytes free queue 4096
            // bytes at TS 100; the 904 left move to the front and keep TS 100.
            int iSize = Math.min(m_iInputBufferPos, vbInputBuffer.remaining());

            vbInputBuffer.put(m_vbInputBuffer, 0, iSize);
            m_mcCodec.queueInputBuffer(iBufferIndex, 0, iSize, m_tsInputBufferTS, 0);

            m_iInputBufferPos -= iSize;
            System.arraycopy(m_vbInputBuffer, iSize, m_vbInputBuffer, 0, m_iInputBufferPos);
        }
        else
            m_lliAvailableInputBuffersQueue.add(new Integer(iBufferIndex));
    }

    @Override
    public void onOutputBufferAvailable(@NonNull MediaCodec mc, int iBufferIndex, @NonNull MediaCodec.BufferInfo bufferInfo)
    {
        // Microseconds as the codec reports them; true renders the frame to the configured
        // surface.
        m_iLastPresentationTS = bufferInfo.presentationTimeUs;
        mc.releaseOutputBuffer(iBufferIndex, true);
    }

    /**
     * Rebuilds the decoder with the stored MIME type, format and surface, repeats Configure's
     * resets and starts it. If a step throws, the error is only logged and m_mcCodec may stay
     * null, so EnqueueMediaPacket returns false.
     */
    @Override
    public synchronized void onError(@NonNull MediaCodec mc, @NonNull MediaCodec.CodecException exc)
    {
        DLog.X(DLog.ERR, "Error in video decoder: " + exc.getMessage());
        try
        {
            m_mcCodec.reset();
            m_mcCodec.release();
            // Cleared first, so that a replacement that cannot be created leaves no released codec.
            m_mcCodec = null;

            m_mcCodec = MediaCodec.createDecoderByType(m_strCodecMimeType);
            m_lliAvailableInputBuffersQueue.clear();
            m_mcCodec.setCallback(this);
            m_mcCodec.configure(m_mfInputFormat, mSurface, null, 0);
            m_iInputBufferPos = 0;
            m_iLastPresentationTS = 0;
            m_bFindHeader = true;
            m_mcCodec.start();
        }
        catch (Exception e)
        {
            DLog.X(DLog.ERR, "Failed to restart video decoder after error: " + e.getMessage());
        }
    }

    @Override
    public synchronized void onOutputFormatChanged(@NonNull MediaCodec mc, @NonNull MediaFormat mf)
    {
        DLog.X(DLog.WARN, "Video decoder format changed: " + mf.toString());
    }
}
