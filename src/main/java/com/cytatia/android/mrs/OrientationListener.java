/*
 * Receives azimuth, pitch and roll updates and four separate side-up notifications.
 */
package com.cytatia.android.mrs;

interface OrientationListener {
    public void onOrientationChanged(float azimuth, float pitch, float roll);
    public void onTopUp();
    public void onBottomUp();
    public void onRightUp();
    public void onLeftUp();    
}
