// Stand-in for the maps library's Overlay (the library is not served): the type MapView lists.
package com.google.android.maps;

/** Something drawn on a MapView that may take the taps on it. */
public abstract class Overlay {
}
