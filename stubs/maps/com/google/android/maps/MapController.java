/*
 * A plain stand-in for Google's Maps add-on (com.google.android.maps), written for this app.
 * No tiles and nothing beyond what the app calls.
 */
package com.google.android.maps;

/**
 * Moves a MapView's centre and changes its zoom level. Every change takes effect at once (no
 * animation) and redraws the view.
 */
public class MapController {
	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	/** Sets the zoom level (kept between MapView's limits) and returns the level now in use. */
	public int setZoom(int zoomLevel) {
		mapView.setZoomLevel(zoomLevel);
		return mapView.getZoomLevel();
	}

	public void setCenter(GeoPoint point) {
		mapView.setMapCenter(point);
	}

	/** Moves the centre to the point straight away. */
	public void animateTo(GeoPoint point) {
		mapView.setMapCenter(point);
	}
}
