/*
 * Feeds a GridView the six face drawables in a fixed order, so an item's position, its id and its
 * face number are one and the same. Views are reused ImageViews that are given a new image on
 * every call.
 */
package com.dorsatia.lbs.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.dorsatia.lbs.R;

/**
 * The faces face0..face5 for a grid; an item's position is its face number.
 */
public class FaceImageAdapter extends BaseAdapter {

	/**
	 * The index is the face number, so position 2 shows face2.
	 */
	private static final int[] FACES = { R.drawable.face0, R.drawable.face1, R.drawable.face2,
			R.drawable.face3, R.drawable.face4, R.drawable.face5 };

	private Context context;

	public FaceImageAdapter(Context context) {
		this.context = context;
	}

	public int getCount() {
		return FACES.length;
	}

	public Object getItem(int position) {
		return FACES[position];
	}

	public long getItemId(int position) {
		// The position is used as the id, and the ids stay stable because the array never changes.
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is either null or a view this adapter returned earlier, so the cast holds. A
		// null value means a new ImageView is made.
		ImageView imageView = (ImageView) convertView;
		if (imageView == null) {
			imageView = new ImageView(context);
		}
		imageView.setImageResource(FACES[position]);
		return imageView;
	}
}
