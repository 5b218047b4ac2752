/*
 * Draws one extra mark on a Google map at a fixed GeoPoint, chosen by the type string given at
 * construction: either a blue outlined circle whose radius matches distance in meters, or the me
 * drawable. Each draw first projects the point to screen pixels, so the mark follows panning and
 * zooming.
 */
package com.dorsatia.lbs.manage.map;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.dorsatia.lbs.R;

public class MyLocationOverlay extends Overlay {
	
	private GeoPoint geoPoint;
	
	private Resources resources;
	
	/**
	 * Selects the shape: distanceCircle or me.
	 */
	private String type;
	
	/**
	 * Circle radius in meters; it is used only for distanceCircle.
	 */
	private int distance;
	
	public MyLocationOverlay(GeoPoint geoPoint,Resources resources,String type,int distance)
	{
		this.geoPoint = geoPoint;
		this.resources = resources;
		this.type = type;
		this.distance = distance;
	}

	@Override
	public boolean onTap(GeoPoint p, MapView mapView) {

		return super.onTap(p, mapView);
	}

	public boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when) {

		super.draw(canvas, mapView, shadow);
		// A null or empty type draws nothing beyond the base overlay.
		if(type == null || "".equals(type))
			return true;
		 Paint paint = new Paint();
		 paint.setStrokeWidth(1);
		 paint.setAntiAlias(true);
		 paint.setColor(Color.BLUE);
		 paint.setStyle(Paint.Style.STROKE);

		 // --- convert the geopoint into actual pixel co-ordinates
		 Point myScreenPoint = new Point();
		 mapView.getProjection().toPixels(geoPoint, myScreenPoint);

		// Any type string other than the two checked here draws nothing.
		if("distanceCircle".equals(type))
		{	 
		 
		 // --- get the radius (in equator pixels) that matches distance in meters ---
		 float radius = mapView.getProjection().metersToEquatorPixels(distance);
		 
		 // --- draw a circle around the actual co-ordinates ---
		 canvas.drawCircle(myScreenPoint.x, myScreenPoint.y, radius, paint);
		}
		else if("me".equals(type))
		{
			 Bitmap bmp = BitmapFactory.decodeResource(resources, R.drawable.me);
			 // The bitmap's top-left corner, not its center, sits on the projected point.
			 canvas.drawBitmap(bmp, myScreenPoint.x,myScreenPoint.y, paint);
		}
		 		 
		return true;
	}
}
