/*
 * Caches one file row's icon, name and checkIn views for reuse.
 */
package com.dorsatia.lbs.adapters;

import android.widget.ImageView;
import android.widget.TextView;

public final class FileListHolder {
	public ImageView img;
	public TextView name;
	public TextView checkIn;
}
