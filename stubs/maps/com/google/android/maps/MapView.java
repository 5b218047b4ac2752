/*
 * A plain stand-in for Google's Maps add-on (com.google.android.maps), written for this app.
 * No tiles and nothing beyond what the app calls.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A view that keeps a centre point and a zoom level and draws its overlays; it draws no map of its
 * own. Pixels follow a Web-Mercator scale: at zoom z the world is 256 * 2^z pixels wide, and the
 * centre point sits at the middle of the view. A tap (touch released) is offered to the overlays,
 * the last added first, until one takes it.
 */
public class MapView extends View {
	/** Zoom limits. */
	static final int MIN_ZOOM = 1;
	static final int MAX_ZOOM = 21;
	/** Mercator has no room for the poles: latitudes are kept inside this. */
	private static final double MAX_LATITUDE = 85.05112878;
	/** The earth's circumference at the equator, in metres. */
	private static final double EQUATOR_METERS = 40075016.686;

	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController(this);
	private final Projection projection = new MercatorProjection();
	private GeoPoint mapCenter = new GeoPoint(0, 0);
	private int zoomLevel = MIN_ZOOM;

	public MapView(Context context) {
		super(context);
		setWillNotDraw(false);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
	}

	public MapController getController() {
		return controller;
	}

	/** The live list of overlays, drawn in order; changes show on the next draw. */
	public List<Overlay> getOverlays() {
		return overlays;
	}

	public Projection getProjection() {
		return projection;
	}

	public GeoPoint getMapCenter() {
		return mapCenter;
	}

	public int getZoomLevel() {
		return zoomLevel;
	}

	void setMapCenter(GeoPoint center) {
		if (center != null) {
			mapCenter = center;
			invalidate();
		}
	}

	void setZoomLevel(int level) {
		zoomLevel = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, level));
		invalidate();
	}

	/** Map layers: this stand-in draws none, so the settings change nothing. */
	public void setTraffic(boolean on) {
	}

	public void setSatellite(boolean on) {
	}

	public void setStreetView(boolean on) {
	}

	/** This view shows no zoom controls. */
	public void setBuiltInZoomControls(boolean on) {
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		long when = getDrawingTime();
		// A copy, so an overlay may change the list while the others draw.
		for (Overlay overlay : new ArrayList<Overlay>(overlays)) {
			overlay.draw(canvas, this, false, when);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getActionMasked() == MotionEvent.ACTION_UP) {
			GeoPoint p = projection.fromPixels(Math.round(event.getX()), Math.round(event.getY()));
			List<Overlay> snapshot = new ArrayList<Overlay>(overlays);
			for (int i = snapshot.size() - 1; i >= 0; i--) {
				if (snapshot.get(i).onTap(p, this)) {
					break;
				}
			}
		}
		return true;
	}

	/** World size in pixels at the current zoom level. */
	private double worldPixels() {
		return 256.0 * Math.pow(2, zoomLevel);
	}

	/** Longitude (degrees) to world x, 0 .. worldPixels. */
	private static double worldX(double lon, double world) {
		return (lon + 180.0) / 360.0 * world;
	}

	/** Latitude (degrees) to world y, 0 (north) .. worldPixels (south). */
	private static double worldY(double lat, double world) {
		double clamped = Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, lat));
		double rad = Math.toRadians(clamped);
		double merc = Math.log(Math.tan(rad) + 1.0 / Math.cos(rad));
		return (1.0 - merc / Math.PI) / 2.0 * world;
	}

	private final class MercatorProjection implements Projection {

		@Override
		public Point toPixels(GeoPoint in, Point out) {
			if (out == null) {
				out = new Point();
			}
			double world = worldPixels();
			double dx = worldX(in.getLongitudeE6() / 1E6, world)
					- worldX(mapCenter.getLongitudeE6() / 1E6, world);
			double dy = worldY(in.getLatitudeE6() / 1E6, world)
					- worldY(mapCenter.getLatitudeE6() / 1E6, world);
			out.set((int) Math.round(getWidth() / 2.0 + dx), (int) Math.round(getHeight() / 2.0 + dy));
			return out;
		}

		@Override
		public GeoPoint fromPixels(int x, int y) {
			double world = worldPixels();
			double wx = worldX(mapCenter.getLongitudeE6() / 1E6, world) + (x - getWidth() / 2.0);
			double wy = worldY(mapCenter.getLatitudeE6() / 1E6, world) + (y - getHeight() / 2.0);
			double lon = wx / world * 360.0 - 180.0;
			double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1.0 - 2.0 * wy / world))));
			return new GeoPoint((int) Math.round(lat * 1E6), (int) Math.round(lon * 1E6));
		}

		@Override
		public float metersToEquatorPixels(float meters) {
			return (float) (meters / (EQUATOR_METERS / worldPixels()));
		}
	}
}
