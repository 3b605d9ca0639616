/*
 * Holds per-channel stream settings passed to native FillVideoStreamParameters; SetupFormat reads
 * codec, width and height.
 */
package com.cytatia.android.mrs;

public class VideoStreamParameters
{
    public String m_strCodec;
    public int m_iWidth, m_iHeight, m_iFrameRate;
    public int m_iBitrate;
    public int m_iDestFlags;
    public boolean m_bActive;
}
