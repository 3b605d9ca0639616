/*
 * Decodes compressed audio packets passed to EnqueueMediaPacket and plays the PCM output on an
 * AudioTrack. Assign reads the channel's parameters and creates an unconfigured decoder. The first
 * packet then configures it, adding ADTS and codec-config data for AAC, and starts the track and
 * the decoder. Packets go straight into a free decoder input buffer when one is queued; otherwise
 * they collect in a 1024-byte staging array that the next onInputBufferAvailable flushes. Decoded
 * buffers are written to the track, which is rebuilt when the decoder reports a new rate or
 * channel count.
 */
package com.cytatia.android.mrs;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.support.annotation.NonNull;

import java.nio.ByteBuffer;
import java.util.LinkedList;

public class AudioPlayer extends MediaCodec.Callback implements IMediaStreamTarget {
    private static final int ADTS_HEADER_SIZE = 7;
    private static final int InputBufferSize = 1024;

    private MediaCodec m_mcCodec = null;
    private MediaFormat m_mfInputFormat = null;
    private AudioTrack m_atAudioTrack;
    private LinkedList<Integer> m_lliAvailableInputBuffersQueue = null;
    private byte[] m_vbInputBuffer = null;
    /**
     * Bytes staged in m_vbInputBuffer; 0 means nothing is waiting, which onInputBufferAvailable
     * uses to choose between flushing and queueing the index.
     */
    private int m_iInputBufferPos = 0;
    private int m_iDeviceID = 0, m_iChannelIndex = -1;
    private int m_iChannelsConfiguration = AudioFormat.CHANNEL_CONFIGURATION_DEFAULT;
    private int m_iSampleRate = 0;
    private int m_iNumSubChannels = 0;
    private int m_iBitrate = 0;
    /**
     * Timestamp of the first packet staged since the last flush.
     */
    private long m_tsInputBufferTS = 0;
    /**
     * False until the first packet configures and starts the decoder; Release resets it so the
     * next packet reconfigures.
     */
    private boolean m_bStarted = false;
    private boolean m_bIsAAC = false;

    public AudioPlayer() {
        m_lliAvailableInputBuffersQueue  = new LinkedList<>();
        m_vbInputBuffer = new byte[InputBufferSize];
    }

    /**
     * Returns this on success. Returns null if the channel is disabled or unknown, or if its
     * decoder cannot be created.
     */
    public synchronized IMediaStreamTarget Assign( int iDeviceID, int iChannelIndex ) {
        AudioStreamParameters args = new AudioStreamParameters();

        if( FillAudioStreamParameters( iDeviceID, iChannelIndex, args ) ) {
            if( !args.m_bEnabled )
                return null;

            // Unlike AudioOutTransmitter.Assign, a repeated pair is not skipped: the decoder is
            // always recreated.
            if( !SetupFormat( args ) )
                return null;

            // The IDs are stored only once the decoder exists; the first AAC packet uses them to
            // ask native code for the stream header.
            m_iDeviceID = iDeviceID;
            m_iChannelIndex = iChannelIndex;

            return this;
        }

        return null;
    }

    public int getDeviceID() {
        return m_iDeviceID;
    }

    public int getChannelIndex() {
        return m_iChannelIndex;
    }

    public boolean IsAudioChannelEnabled(  int deviceID, int nChannel ) {
        AudioStreamParameters args = new AudioStreamParameters();
        if( FillAudioStreamParameters( deviceID, nChannel, args ) )
            return args.m_bEnabled;
        return false;
    }

    /**
     * Records the format values and replaces any existing decoder and track with a fresh,
     * unconfigured decoder; configuration happens in EnqueueMediaPacket.
     */
    private boolean SetupFormat(  AudioStreamParameters args ) {
        String mime;
        mime = CodecMimeTypes.getMimeFromName( args.m_strCodec );
        m_iSampleRate = args.m_iSampleRate;
        m_iNumSubChannels = args.m_iNumSubChannels;
        m_bIsAAC = args.m_strCodec.equals("AAC");

        try {
            // Releasing first keeps the old decoder, track and queued indexes from mixing with the
            // new decoder.
            Release();
            m_mfInputFormat = MediaFormat.createAudioFormat(mime, m_iSampleRate, m_iNumSubChannels);
            m_mcCodec = MediaCodec.createDecoderByType(mime);
            m_mcCodec.setCallback(this);

        } catch (Exception e) {
            DLog.X(DLog.ERR, "Failed to initialize android audio decoder format: " + e.getMessage());
            Release();
            return false;
        }

        return true;
    }

    /**
     * Builds and starts a streaming track for the current rate and channel count. On failure
     * everything is released, decoder included.
     */
    private boolean StartRawAudioPlayer() {
        try {
            int minBufferSize, nPlayBufferMin;

            switch( m_iNumSubChannels ) {
                case 2:
                    m_iChannelsConfiguration = AudioFormat.CHANNEL_CONFIGURATION_STEREO;
                    break;
                case 1:
                    m_iChannelsConfiguration = AudioFormat.CHANNEL_CONFIGURATION_MONO;
                    break;
                default:
                    m_iChannelsConfiguration = AudioFormat.CHANNEL_CONFIGURATION_DEFAULT;
                    break;
            }

            nPlayBufferMin = AudioTrack.getMinBufferSize( m_iSampleRate, m_iChannelsConfiguration, AudioFormat.ENCODING_PCM_16BIT);
            // Eight times the minimum; a minimum of 3840 bytes becomes 30720.
            minBufferSize = nPlayBufferMin << 3;
            m_atAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, m_iSampleRate, m_iChannelsConfiguration,
                AudioFormat.ENCODING_PCM_16BIT, minBufferSize, AudioTrack.MODE_STREAM);
            m_atAudioTrack.setVolume(1.0f);
            m_atAudioTrack.play();

        } catch (Exception e) {
            DLog.X(DLog.ERR, "Failed to initialize android raw audio player: " + e.getMessage());
            Release();
            return false;
        }

        return true;
    }

    private void ReleaseRawAudioPlayer() {
        if( m_atAudioTrack != null ) {
            m_atAudioTrack.stop();
            m_atAudioTrack.release();
            m_atAudioTrack = null;
        }
    }

    /**
     * Leaves decoder and track null, the queue and staging empty, and m_bStarted false, so the
     * next Assign and first packet start from scratch.
     */
    private void Release() {
        if( m_mcCodec != null ) {
            m_mcCodec.stop();
            m_mcCodec.reset();
            m_mcCodec.release();
            m_mcCodec = null;
        }
        ReleaseRawAudioPlayer();
        m_lliAvailableInputBuffersQueue.clear();
        m_bStarted = false;
        m_iInputBufferPos = 0;
    }

    public synchronized void Stop() {
        m_iDeviceID = 0;
        m_iChannelIndex = -1;
        Release();
    }

    @Override
    public synchronized boolean EnqueueMediaPacket( int deviceID, long tsNanos, byte[] wpData) {
        int oSize = 0, i;

        if( m_mcCodec == null )
            return false;

        oSize = wpData.length;

        if( !m_bStarted ) {
            try {
                if( m_bIsAAC ) {
                    // For AAC the decoder is told its input is ADTS and gets the header from
                    // native code as csd-0; a missing header leaves the decoder unstarted, so the
                    // next packet tries again.
                    byte[] config = RequestMP4AudioStreamHeader( m_iDeviceID, m_iChannelIndex );

                    if( config == null ) {
                        return false;
                    }

                    ByteBuffer csd0 = ByteBuffer.wrap(config);
                    m_mfInputFormat.setInteger(MediaFormat.KEY_IS_ADTS, 1);
                    m_mfInputFormat.setByteBuffer( "csd-0", csd0 );
                }

                m_mcCodec.configure(m_mfInputFormat, null, null, 0);
                // The track starts before the decoder, so onOutputBufferAvailable always finds one
                // to write to; if the track fails, StartRawAudioPlayer has already released the
                // decoder.
                m_bStarted = StartRawAudioPlayer();

                if( m_bStarted )
                    m_mcCodec.start();
                else
                    return false;

            } catch (Exception e) {
                DLog.X(DLog.ERR, "Failed to initialize android raw audio player: " + e.getMessage());
                Release();
                return false;
            }
        }

        Integer iIndex = m_lliAvailableInputBuffersQueue.peek();
        if( iIndex == null ) {
            // Staging appends after earlier packets: with 900 bytes staged, a 200-byte packet
            // needs 1100, which exceeds 1024, so it is dropped with false.
            i = m_iInputBufferPos + oSize;

            if( i > m_vbInputBuffer.length )
                return false;

            System.arraycopy(wpData, 0, m_vbInputBuffer, m_iInputBufferPos, oSize);
            if( m_iInputBufferPos == 0 )
                m_tsInputBufferTS = tsNanos;
            m_iInputBufferPos = i;
            return true;
        }

        int iInputBufferIndex = iIndex.intValue();
        m_lliAvailableInputBuffersQueue.remove();

        // An index is queued only when nothing is staged, so a direct write never overtakes staged
        // packets and order is kept.
        QueueDecoderInput( iInputBufferIndex, wpData, oSize, tsNanos );
        return true;
    }

    /**
     * Copies the array into the decoder buffer and queues oSize bytes from offset 0; a queueing
     * error is logged and the data is lost.
     */
    private void QueueDecoderInput( int nInputBufferIndex, byte[] wpData, int oSize, long tsNanos ) {
        ByteBuffer ib = m_mcCodec.getInputBuffer(nInputBufferIndex);
        ib.put(wpData);
        try {
            m_mcCodec.queueInputBuffer(nInputBufferIndex, 0, oSize, tsNanos, 0);
        }
        catch (Exception e) {
            DLog.X(DLog.ERR, "Audio decoder queue input error: " + e.getMessage());
        }
    }

    @Override
    public synchronized void onInputBufferAvailable(@NonNull MediaCodec mediaCodec, int nIndex) {
        // Staged bytes take this buffer at once as a single input; otherwise the index waits for
        // the next packet.
        if( m_iInputBufferPos > 0 ) {
            QueueDecoderInput( nIndex, m_vbInputBuffer, m_iInputBufferPos, m_tsInputBufferTS);
            m_iInputBufferPos = 0;
        } else {
            m_lliAvailableInputBuffersQueue.add(new Integer(nIndex));
        }
    }

    @Override
    public synchronized void onOutputBufferAvailable(@NonNull MediaCodec mediaCodec, int nIndex, @NonNull MediaCodec.BufferInfo bufferInfo) {
        ByteBuffer outBuffer;

        try {
            outBuffer = mediaCodec.getOutputBuffer(nIndex);
        } catch (Exception e) {
            DLog.X(DLog.ERR,"Failed to request available output buffer from audio decoder: " + e.getMessage());
            return;
        }

        // A non-blocking write keeps the callback, which holds this object's lock, from stalling;
        // bytes the track cannot take now are not retried.
        m_atAudioTrack.write( outBuffer, bufferInfo.size, AudioTrack.WRITE_NON_BLOCKING );

        mediaCodec.releaseOutputBuffer( nIndex,false );
    }

    @Override
    public void onError(@NonNull MediaCodec mediaCodec, @NonNull MediaCodec.CodecException e) {
        DLog.X(DLog.ERR,"Error in audio decoder: "+e.getMessage() );
    }

    @Override
    public synchronized void onOutputFormatChanged(@NonNull MediaCodec mediaCodec, @NonNull MediaFormat mediaFormat) {
        DLog.X(DLog.WARN,"Audio decoder format changed: "+mediaFormat.toString() );
        int nSampleRate = mediaFormat.getInteger( MediaFormat.KEY_SAMPLE_RATE );
        int nNumChans = mediaFormat.getInteger( MediaFormat.KEY_CHANNEL_COUNT );

        // Only a change in rate or channel count rebuilds the track; equal values keep the current
        // one.
        if( nSampleRate != m_iSampleRate || nNumChans != m_iNumSubChannels ) {
            m_iSampleRate = nSampleRate;
            m_iNumSubChannels = nNumChans;
            ReleaseRawAudioPlayer();
            StartRawAudioPlayer();
        }
    }

    private native boolean FillAudioStreamParameters( int deviceID, int nIndex, AudioStreamParameters args );
    private native byte[] RequestMP4AudioStreamHeader( int deviceID, int nIndex );
}
