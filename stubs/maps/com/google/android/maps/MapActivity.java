/*
 * A plain stand-in for Google's Maps add-on (com.google.android.maps), written for this app.
 * No tiles and nothing beyond what the app calls.
 */
package com.google.android.maps;

import android.app.Activity;

/**
 * An Activity that shows a MapView. Nothing is needed here beyond the abstract hook.
 */
public abstract class MapActivity extends Activity {

	/** Whether the screen shows route information. */
	protected abstract boolean isRouteDisplayed();
}
