/*
 * Captures microphone PCM, encodes it with a MediaCodec encoder and sends the encoded frames, each
 * prefixed with an ADTS header, to a device channel through native code. Assign releases any
 * earlier setup, builds encoder and AudioRecord in initRecorder, starts both and wakes a
 * background thread. That thread reads one frame of samples per pass into a codec input buffer
 * taken from a queue that onInputBufferAvailable fills. onOutputBufferAvailable batches encoded
 * frames and sends them once the batch holds at least 500 bytes. The synchronized methods share
 * codec, recorder, queue and header state with the codec callbacks, while the recording thread
 * reads the recorder field without that lock.
 */
package com.cytatia.android.mrs;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.support.annotation.NonNull;

import java.nio.ByteBuffer;
import java.nio.ShortBuffer;
import java.util.LinkedList;

public class AudioOutTransmitter extends MediaCodec.Callback {
    /**
     * Starting size of the batch array; it grows on demand, so this only sets how soon a
     * reallocation is needed.
     */
    private static final int INITIAL_OUTPUT_BUFFER_LENGTH = 1000;
    /**
     * A batch is sent once it holds this many bytes or more, headers included.
     */
    private static final int MIN_OUTPUT_BUFFER_LENGTH = 500;
    private static final int AAC_FRAME_SIZE = 1024;
    private static final int ADTS_HEADER_SIZE = 7;

    private int m_iSampleRate = 16000;
    private int m_iBitrate = 20000;
    private int m_iNumSubChannels = 1;
    /**
     * Bytes queued to the encoder per frame: 1024 samples times 2 bytes times the channel count,
     * for example 2048 for mono.
     */
    private int m_iNumBytesPerFrame = 0;

    private int m_iOutputFrameCount = 0;

    private int m_iDeviceID = 0;
    private int m_iChannelIndex = -1;
    private int m_iOutputBufferOffset = 0;
    private int m_iChannelsConfiguration = AudioFormat.CHANNEL_CONFIGURATION_MONO;

    private long m_lOutputBufferTime = 0;
    private AudioRecord m_arAudioRecorder = null;
    private MediaCodec m_mcCodec = null;
    private MediaFormat m_mfOutputFormat = null;
    private LinkedList<Integer> m_lliAvailableInputBuffersQueue = null;
    private byte[] m_vbOutputBuffer = null;

    /**
     * Seven-byte ADTS header reused for every output frame; its sample-rate, channel and length
     * fields are rewritten in place, and it is touched only from synchronized methods.
     */
    private byte[] m_vbADTS = new byte[] {
            (byte) 0xFF, (byte) 0xF1, 0, 0, 0, 0, 0
    };
    /**
     * Last codec-config output, kept so its bytes can be parsed into the header.
     */
    private byte[] m_vbConfigBuffer = null;
    private boolean m_bIsAAC = false;
    /**
     * Holds one frame of PCM; it is sized in initRecorder and stays null until the first
     * successful setup.
     */
    private short[] m_vshReadBuffer;

    private static final int SCT_AUDIO_OUT_STREAM = 7;
    private AudioManager audioManager;
    private Thread m_thRecordingThread;
    /**
     * Monitor the recording thread waits on while no recorder is recording; Assign notifies it.
     */
    private Object m_oRecordingWait;
    private float CPU;

    public AudioOutTransmitter() {
        m_vbOutputBuffer = new byte[INITIAL_OUTPUT_BUFFER_LENGTH];
        m_oRecordingWait = new Object();
        m_lliAvailableInputBuffersQueue  = new LinkedList<>();
        // The thread starts at once and, with no recorder yet, goes straight to waiting until the
        // first successful Assign.
        m_thRecordingThread = new Thread()
        {
            public void run()
            {
                AudioThreadRun();
            }
        };
        m_thRecordingThread.start();
    }

    public boolean isRunning() {
        return m_arAudioRecorder != null;
    }

    public int getDeviceID() {
        return m_iDeviceID;
    }

    public int getChannelIndex() {
        return m_iChannelIndex;
    }

    /**
     * Loops with no exit: an inner loop reads frames while the current recorder is recording, and
     * the wait below parks the thread otherwise.
     */
    private void AudioThreadRun() {
        while (true) {
            int numread;
            // The recorder is read once per pass, so a Release on another thread cannot null it
            // between the check and the read.
            AudioRecord arRecorder;
            while ((arRecorder = m_arAudioRecorder) != null && (arRecorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING))
            {
                // One AAC frame is 1024 samples per channel, so stereo reads 2048 shorts per pass.
                // Taken each pass, as an Assign may change the channel count.
                int nsamples = AAC_FRAME_SIZE * m_iNumSubChannels;
                // The timestamp is taken before the blocking read, so it marks when the read began
                // rather than when it returned.
                long tsNow = GetTimestamp();

                numread = arRecorder.read(m_vshReadBuffer,0, nsamples);
                // A short read, or a negative error code from read, is logged and the frame
                // dropped; the loop then checks the recorder state again before reading.
                if (numread != nsamples) {
                    DLog.X(DLog.WARN,"Invalid number of samples read from audio recorder: "+numread);
                    continue;
                }

                // The return value is ignored: with no free encoder buffer the frame is simply
                // lost.
                AndroidEncoderEnqueueSamples(tsNow);
            }
            // Reached once recording stops or the recorder is released; the notify in Assign
            // resumes the loop. An Assign that started recording before this block has notified
            // already, so the thread then does not wait.
            synchronized (m_oRecordingWait)
            {
                try
                {
                    arRecorder = m_arAudioRecorder;
                    if (arRecorder == null || arRecorder.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                        DLog.X(DLog.INFO,"Recording Thread wait ");
                        m_oRecordingWait.wait();
                    }
                }
                catch (InterruptedException e)
                {
                    DLog.X(DLog.WARN,"m_thRecordingThread wait error" + e.getMessage());
                }
            }
        }
    }

    /**
     * Copies the read buffer into the oldest free encoder input buffer and queues it with the
     * given time as presentation time. Returns false, dropping the frame, when the codec has
     * offered no input buffer yet.
     */
    private synchronized boolean AndroidEncoderEnqueueSamples(long timeNanos) {
        int nInputBufferIndex;

        Integer iIndex = m_lliAvailableInputBuffersQueue.peek();
        if( iIndex != null ) {
            nInputBufferIndex = iIndex.intValue();
            m_lliAvailableInputBuffersQueue.remove();

            ShortBuffer sb = m_mcCodec.getInputBuffer(nInputBufferIndex).asShortBuffer();
            // put copies all of m_vshReadBuffer, which initRecorder sized to exactly
            // m_iNumBytesPerFrame bytes, so the queued length matches what was written.
            sb.put( m_vshReadBuffer );

            m_mcCodec.queueInputBuffer(nInputBufferIndex, 0, m_iNumBytesPerFrame, timeNanos, 0);
            return true;
        }

        DLog.X(DLog.WARN,"No buffer available for audio encoder!");
        return false;
    }

    /**
     * Asks native code for the channel's parameters without touching encoder state; a query that
     * fills nothing counts as disabled.
     */
    public boolean IsAudioOutChannelEnabled( int deviceID, int nChannel ) {
        AudioStreamParameters args = new AudioStreamParameters();
        if( FillAudioOutStreamParameters( deviceID, nChannel, args ) )
            return args.m_bEnabled;
        return false;
    }

    /**
     * Builds but does not start the encoder and recorder for one channel; Assign starts them.
     * Returns false, with codec and recorder both left null, when parameters are missing, the
     * channel is disabled, or either object fails to initialise.
     */
    private boolean initRecorder( int deviceID, int nChannel ) {
        AudioStreamParameters args = new AudioStreamParameters();

        if( FillAudioOutStreamParameters( deviceID, nChannel, args ) ) {
            if( !args.m_bEnabled )
                return false;

            int min = 0;
            int buffersize = 0;
            m_iSampleRate = args.m_iSampleRate;
            m_iNumSubChannels = args.m_iNumSubChannels;
            m_iBitrate = args.m_iBitrate;
            String mime;
            m_vshReadBuffer = new short[AAC_FRAME_SIZE * m_iNumSubChannels];
            m_iNumBytesPerFrame = AAC_FRAME_SIZE * 2 * m_iNumSubChannels;
            m_iOutputFrameCount = 0;
            m_iOutputBufferOffset = 0;

            // The header starts from the requested rate and count; for AAC the codec-config output
            // later overwrites these fields with the encoder's own values.
            SetADTSSampleRate( m_vbADTS, m_iSampleRate );
            FixHeaderNumChannels( m_vbADTS, m_iNumSubChannels );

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

            String codec = args.m_strCodec;
            mime = CodecMimeTypes.getMimeFromName( codec );
            // Only an exact "AAC" name sets the LC profile and lets the config output replace
            // header fields.
            m_bIsAAC = codec.equals("AAC");
            try {
                m_mfOutputFormat = MediaFormat.createAudioFormat(mime, m_iSampleRate, m_iNumSubChannels);
                m_mfOutputFormat.setInteger(MediaFormat.KEY_BIT_RATE, m_iBitrate);
                m_mcCodec = MediaCodec.createEncoderByType(mime);
                m_mcCodec.setCallback(this);
                if (m_bIsAAC) {
                    m_mfOutputFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
                }
                // Configured but not started, so the encoder raises no buffer callbacks until
                // Assign starts it.
                m_mcCodec.configure(m_mfOutputFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            } catch (Exception e) {
                DLog.X(DLog.WARN, "Failed to initialize android audio encoder: " + e.getMessage());
                if (m_mcCodec != null) {
                    m_mcCodec.release();
                }
                m_mcCodec = null;
                return false;
            }

            // min first holds the minimum recorder buffer size, then is reused as a success flag:
            // 1 when the recorder initialised, 0 otherwise.
            min = AudioRecord.getMinBufferSize(m_iSampleRate, m_iChannelsConfiguration, AudioFormat.ENCODING_PCM_16BIT);
            // Twenty times the minimum; a minimum of 1280 bytes gives 25600.
            buffersize = min * 20;

            try {
                DLog.X(DLog.INFO,"Init new recorder minsize "+min+" actual size "+buffersize );
                m_arAudioRecorder = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, m_iSampleRate, m_iChannelsConfiguration,
                                    AudioFormat.ENCODING_PCM_16BIT, buffersize);
                if (m_arAudioRecorder.getState() == AudioRecord.STATE_UNINITIALIZED) {
                    DLog.X(DLog.ERR, "Audio record state is not initialized!");
                    m_arAudioRecorder.release();
                    m_arAudioRecorder = null;
                    min = 0;
                } else {
                    min = 1;
                }

            } catch (Exception e) {
                min = 0;
                DLog.X(DLog.ERR, "Audio recorder initialization error: " + e.getMessage());
            }

            // On recorder failure the configured encoder is released too, so Assign never gets one
            // without the other.
            if (min==0 && m_mcCodec != null) {
                m_mcCodec.release();
                m_mcCodec = null;
            }

            return min == 1;
        }

        return false;
    }

    /**
     * Stops and frees recorder and encoder and drops queued input indexes, which belong to the
     * released codec. With the recorder null, the recording thread's loop ends at its next check
     * and the thread waits.
     */
    public synchronized void Release() {
        if (m_arAudioRecorder != null) {
            if (m_arAudioRecorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                m_arAudioRecorder.stop();
            }
            m_arAudioRecorder.release();
            m_arAudioRecorder =  null;
            DLog.X(DLog.INFO,"Recorder released");
        }
        if (m_mcCodec != null) {
            m_mcCodec.stop();
            m_mcCodec.release();
            m_mcCodec = null;
        }
        m_lliAvailableInputBuffersQueue.clear();
        // Unassigned, as AudioPlayer.Stop leaves it, so that Assign with the same pair records again.
        m_iDeviceID = 0;
        m_iChannelIndex = -1;
    }

    /**
     * Repeating the current pair is a no-op. The IDs are stored only after initRecorder succeeds,
     * so a failed attempt is retried on the next call.
     */
    public synchronized boolean Assign( int iDeviceID, int iChannelIndex ) {
        if( iDeviceID == m_iDeviceID && iChannelIndex == m_iChannelIndex )
            return true;

        // The previous pair is torn down first, even if the new one then fails, so a failed Assign
        // leaves nothing running.
        Release();

        if( !initRecorder(iDeviceID, iChannelIndex) )
            return false;

        m_iDeviceID = iDeviceID;
        m_iChannelIndex = iChannelIndex;

        // The encoder starts before recording so it can offer input buffers before the first frame
        // is read; frames read while the queue is empty are dropped.
        m_mcCodec.start();
        m_arAudioRecorder.startRecording();
        // notify must be called while holding the monitor's lock.
        synchronized (m_oRecordingWait)
        {
            m_oRecordingWait.notify();
        }
        return true;
    }

    public synchronized boolean StopAudio() {
        // Same as Release, always reporting success.
        Release();
        return true;
    }

    // translate int to bits
    static void SetADTSSampleRate(byte[] header, int samplingRate)
    {
        // Looks the rate up in this table and writes its index into bits 5 to 2 of byte 2 with bit
        // 6 set, clearing the rest of the byte. For 16000, i is 8, so byte 2 becomes (8 << 2) | 64
        // = 96. An unlisted rate falls back to index 8, the 16000 entry.
        int[] rates = { 96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000,  7350 };
        int i = 0;

        for( ; i < rates.length && rates[i] != samplingRate; i++ ) { }
        if( i >= rates.length ) {
            DLog.X( DLog.WARN, "AudioEncoder: Samplerate "+samplingRate+" not supported. Setting default" );
            i = 8;
        }

        header[2] = (byte)(i << 2);
        header[2] |= ( 1 << 6 );
    }

    private static void FixHeaderNumChannels(byte[] header, int nChannels) {
        // Writes the low two bits of the channel count into the top two bits of byte 3 and keeps
        // its lower six bits; mono gives 1 << 6 = 0x40 there.
        header[3] = (byte)(( nChannels << 6 ) | (header[3] & 0x3F));
    }

    /**
     * Stores the frame length, payload plus the 7 header bytes, as a 13-bit field: top 2 bits in
     * byte 3's low bits, next 8 in byte 4, last 3 in byte 5's top bits. For a 300-byte frame, 307
     * gives byte 4 = 38, byte 5 = 96 and 0 in byte 3's low bits. Byte 5 is overwritten whole and
     * byte 6 keeps its initial value.
     */
    private static void SetADTSPacketSize(byte[] header, int packetSize)
    {
        packetSize += ADTS_HEADER_SIZE;
        // Lengths past 8191 wrap, as the field has only 13 bits.
        packetSize &= 0x1FFF;
        header[3] = (byte)((header[3] & 0xFC) | ((packetSize >> 11) & 0x03));
        header[4] = (byte)((packetSize >> 3) & 0xFF);
        header[5] = (byte)((packetSize & 7) << 5);
    }

    /**
     * Parses the first two config bytes, which must exist: the object type from the top five bits
     * of byte 0, a 4-bit frequency index spanning bytes 0 and 1, and a 4-bit channel value. It
     * then rewrites header bytes 2 and 3. For config 0x14 0x08, type 2, index 8 and channel 1 give
     * byte 2 = 96 and byte 3 = 0x40. Byte 3's length bits are cleared here and set again for each
     * frame.
     */
    private static void UpdateADTSWithConfigData(byte[] header, byte[] config) {
        int type = config[0] >> 3;
        int x = ((config[0] & 0x07) << 1) | ((config[1] & 0xFF) >> 7);
        int y = (config[1] >> 3) & 0x0f;
        header[2] = (byte)((x << 2) | ((type-1) << 6) | (y >> 2));
        header[3] = (byte)((y & 0x03) << 6);
    }

    private native boolean FillAudioOutStreamParameters(int deviceID, int nIndex, AudioStreamParameters args );
    private native void SendMediaToDevice(int deviceID, int streamType, int channelIndex, int numFrame, long nTimeStamp, byte[] data, int nLength);
    private native long GetTimestamp();

    @Override
    public synchronized void onInputBufferAvailable(@NonNull MediaCodec mediaCodec, int nIndex) {
        // Called when the codec offers an input buffer; the index waits here until the recording
        // thread fills it.
        m_lliAvailableInputBuffersQueue.add(new Integer(nIndex));
    }

    @Override
    public synchronized void onOutputBufferAvailable(@NonNull MediaCodec mediaCodec, int nIndex, @NonNull MediaCodec.BufferInfo bufferInfo) {
        ByteBuffer outBuffer;
        byte[] src;
        int oSize, i;
        boolean write = true;

        try {
            outBuffer = mediaCodec.getOutputBuffer(nIndex);
        } catch (Exception e) {
            DLog.X(DLog.WARN,"Failed to request available output buffer from audio codec: " + e.getMessage());
            return;
        }

        i = bufferInfo.offset;
        oSize = bufferInfo.size;

        // Config output is copied out with its position restored, so for a non-AAC codec the same
        // bytes are still read below and sent like a frame; for AAC it only updates the header and
        // is not sent.
        if( (bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == MediaCodec.BUFFER_FLAG_CODEC_CONFIG) {
            m_vbConfigBuffer = new byte[oSize];
            int position = outBuffer.position();
            outBuffer.get(m_vbConfigBuffer, 0, oSize);
            outBuffer.position(position);
            if (m_bIsAAC) {
                UpdateADTSWithConfigData(m_vbADTS, m_vbConfigBuffer);
                write = false;
            }
        }

        if( write ) {
            // A batch carries the timestamp of its first frame.
            if( m_iOutputBufferOffset == 0 ) {
                m_lOutputBufferTime = bufferInfo.presentationTimeUs;
                if( m_lOutputBufferTime == 0 ) {
                    // no timestamp from the codec, use our own
                    m_lOutputBufferTime = GetTimestamp();
                }
            }

            // Grows to twice the needed size: with 400 bytes batched and a 700-byte frame, 1107
            // bytes are needed and the new array holds 2214.
            if( m_vbOutputBuffer == null || m_vbOutputBuffer.length < (m_iOutputBufferOffset + oSize + ADTS_HEADER_SIZE)  ) {
                src = new byte[ (m_iOutputBufferOffset + oSize + ADTS_HEADER_SIZE) * 2 ];
                // The frames batched so far move to the new array.
                System.arraycopy(m_vbOutputBuffer, 0, src, 0, m_iOutputBufferOffset);
                m_vbOutputBuffer = src;
            }
            else
                src = m_vbOutputBuffer;

            // Every frame gets its own header carrying its length, including config data for
            // non-AAC codecs.
            SetADTSPacketSize( m_vbADTS, oSize );
            System.arraycopy(m_vbADTS, 0, src, m_iOutputBufferOffset, ADTS_HEADER_SIZE );
            m_iOutputBufferOffset += ADTS_HEADER_SIZE;
            outBuffer.get(src, m_iOutputBufferOffset, oSize);
            m_iOutputBufferOffset += oSize;

            // With 200-byte frames, each takes 207 bytes, so the third brings the batch to 621 and
            // triggers a send. The counter then advances, and the offset resets while the array is
            // reused.
            if( m_iOutputBufferOffset >= MIN_OUTPUT_BUFFER_LENGTH ) {
                SendMediaToDevice( m_iDeviceID, SCT_AUDIO_OUT_STREAM, m_iChannelIndex, m_iOutputFrameCount++, m_lOutputBufferTime, src, m_iOutputBufferOffset );
                m_iOutputBufferOffset = 0;
            }

        }
        // Reached on every path except a failed getOutputBuffer, after the bytes have been copied
        // out.
        mediaCodec.releaseOutputBuffer(nIndex,false);
    }

    @Override
    public void onError(@NonNull MediaCodec mediaCodec, @NonNull MediaCodec.CodecException e) {
        DLog.X(DLog.ERR,"Error in audio encoder: "+e.getMessage() );
    }

    @Override
    public void onOutputFormatChanged(@NonNull MediaCodec mediaCodec, @NonNull MediaFormat mediaFormat) {
        DLog.X(DLog.WARN,"Audio encoder format changed: "+mediaFormat.toString() );
    }

}
