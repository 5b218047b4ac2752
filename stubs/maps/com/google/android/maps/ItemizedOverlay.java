/*
 * A plain stand-in for Google's Maps add-on (com.google.android.maps), written for this app.
 * No tiles and nothing beyond what the app calls.
 */
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

/**
 * An overlay of items, each drawn with the default marker at its point. Subclasses supply the
 * items through size() and createItem(int) and call populate() once they are ready.
 */
public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
	private final Drawable defaultMarker;
	private final List<Item> items = new ArrayList<Item>();

	public ItemizedOverlay(Drawable defaultMarker) {
		this.defaultMarker = defaultMarker;
	}

	/**
	 * Sets the drawable's bounds (from its intrinsic size) so that its bottom centre is at (0, 0),
	 * and returns it.
	 */
	protected static Drawable boundCenterBottom(Drawable balloon) {
		int w = balloon.getIntrinsicWidth();
		int h = balloon.getIntrinsicHeight();
		balloon.setBounds(-w / 2, -h, w - w / 2, 0);
		return balloon;
	}

	/** Reads the subclass's items (createItem(0) .. createItem(size() - 1)) into this overlay. */
	protected final void populate() {
		items.clear();
		int n = size();
		for (int i = 0; i < n; i++) {
			items.add(createItem(i));
		}
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	/** Draws the default marker at each item's point; the shadow pass draws nothing. */
	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (shadow || defaultMarker == null) {
			return;
		}
		Projection projection = mapView.getProjection();
		Point pixel = new Point();
		for (Item item : items) {
			if (item == null || item.getPoint() == null) {
				continue;
			}
			projection.toPixels(item.getPoint(), pixel);
			canvas.save();
			canvas.translate(pixel.x, pixel.y);
			defaultMarker.draw(canvas);
			canvas.restore();
		}
	}

	/**
	 * Finds the first item whose marker (its bounds placed at the item's pixel) covers the tapped
	 * pixel and returns onTap(index) for it; false when no marker is hit.
	 */
	@Override
	public boolean onTap(GeoPoint p, MapView mapView) {
		if (p == null || defaultMarker == null) {
			return false;
		}
		Projection projection = mapView.getProjection();
		Point tap = projection.toPixels(p, null);
		Rect bounds = defaultMarker.getBounds();
		Point pixel = new Point();
		for (int i = 0; i < items.size(); i++) {
			Item item = items.get(i);
			if (item == null || item.getPoint() == null) {
				continue;
			}
			projection.toPixels(item.getPoint(), pixel);
			int dx = tap.x - pixel.x;
			int dy = tap.y - pixel.y;
			if (dx >= bounds.left && dx <= bounds.right && dy >= bounds.top && dy <= bounds.bottom) {
				return onTap(i);
			}
		}
		return false;
	}

	/** A tap on the item at index; true means it was handled. The default returns false. */
	protected boolean onTap(int index) {
		return false;
	}
}
