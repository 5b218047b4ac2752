/*
 * A plain stand-in for Google's Maps add-on (com.google.android.maps), written for this app.
 * No tiles and nothing beyond what the app calls.
 */
package com.google.android.maps;

import android.graphics.Canvas;

/**
 * Something drawn over the map that may also answer taps. The defaults draw nothing and take no
 * taps.
 */
public abstract class Overlay {

	public Overlay() {
	}

	/** Draws this overlay; the default draws nothing. */
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	/**
	 * Called by MapView.onDraw. The default calls draw(canvas, mapView, shadow) and returns false.
	 * The result ("draw again at once") is ignored by this MapView.
	 */
	public boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when) {
		draw(canvas, mapView, shadow);
		return false;
	}

	/** A tap at the given point; true means this overlay handled it. The default returns false. */
	public boolean onTap(GeoPoint p, MapView mapView) {
		return false;
	}
}
