/*
 * A plain stand-in for Google's Maps add-on (com.google.android.maps), written for this app.
 * No tiles and nothing beyond what the app calls.
 */
package com.google.android.maps;

import android.graphics.Point;

/**
 * Translates between GeoPoints and pixels of a MapView at its current centre and zoom level.
 */
public interface Projection {

	/**
	 * Pixel of the given point, relative to the view's top-left corner. Writes into out (a new
	 * Point when out is null) and returns it.
	 */
	Point toPixels(GeoPoint in, Point out);

	/** The point shown at pixel (x, y) of the view. */
	GeoPoint fromPixels(int x, int y);

	/** How many pixels the given distance covers at the equator, at the current zoom level. */
	float metersToEquatorPixels(float meters);
}
