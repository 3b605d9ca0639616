/*
 * Carries one channel's stream settings, filled by the native parameter queries.
 */
package com.cytatia.android.mrs;

public class AudioStreamParameters {
    public int m_iSampleRate = 0;
    public int m_iBitrate = 0;
    public int m_iNumSubChannels = 0;
    public boolean m_bEnabled = false;
    public String m_strCodec;
}
