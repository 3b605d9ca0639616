package com.cytatia.android.mrs;

/**
 * Interface used by the Video Player module to make callbacks from native code into Java
 */
public interface IVideoPlayerCallback {
	/**
	 * Called from native code when the user double-taps the video window.
	 */
	public void onDoubleTapVideoWindow();
}
