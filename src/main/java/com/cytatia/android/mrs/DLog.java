/*
 * Logging helpers: d writes to the Android log under tag MRS, while X passes a level and message
 * to native code.
 */
package com.cytatia.android.mrs;

import android.util.Log;

public class DLog {
    public final static int INFO = 4;
    public final static int WARN = 5;
    public final static int ERR = 6;

    static public void d(String msg) {
        Log.d("MRS", msg);
    }

    static native public void X(int nLevel, String msg);
}
