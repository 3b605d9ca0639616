package com.cytatia.android.mrs;

/** Interface for objects which want to be notified of
    gestures detected by a VideoScreen. */
interface VideoScreenGestureHandler {
    /** Scroll distance reported by a VideoScreen.
    
        @param vs The screen reporting the gesture. */ 
    public void videoScreenScrollGesture(VideoPlayer vs, float dx, float dy);
    
    /** @param vs The screen reporting the gesture. */
    public void videoScreenZoomGesture(VideoPlayer vs, float factor);
}
