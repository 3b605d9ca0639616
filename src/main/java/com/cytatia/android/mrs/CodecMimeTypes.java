/*
 * Maps codec names to Android MIME types and back through one flat array of pairs, scanned
 * linearly; both lookups compare exactly and return null when nothing matches.
 */
package com.cytatia.android.mrs;

import android.media.MediaFormat;

public class CodecMimeTypes {
    /**
     * Even indexes hold names, and the following odd index holds that name's MIME type, so entries
     * must stay paired.
     */
    static public final String[] CodecMimeTypesList = {
        "AAC",      MediaFormat.MIMETYPE_AUDIO_AAC,
        "H264",     MediaFormat.MIMETYPE_VIDEO_AVC,
        "VP8",      MediaFormat.MIMETYPE_VIDEO_VP8,
        "VP9",      MediaFormat.MIMETYPE_VIDEO_VP9,
        "HEVC",     MediaFormat.MIMETYPE_VIDEO_HEVC
    };

    static public String getNameFromMime(String mime) {
        for( int i = 0; i < CodecMimeTypesList.length; i += 2) {
            if( CodecMimeTypesList[i + 1].equals( mime ) ) {
                return CodecMimeTypesList[i];
            }
        }
        return null;
    }

    static public String getMimeFromName(String name) {
        for( int i = 0; i < CodecMimeTypesList.length; i += 2) {
            if( CodecMimeTypesList[i].equals( name ) ) {
                return CodecMimeTypesList[i+1];
            }
        }
        return null;
    }
}
