/*
 * Shows the six face images in a grid on a screen without a title bar, with FaceImageAdapter
 * supplying the grid's items and views.
 */
package com.dorsatia.lbs.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.widget.GridView;

import com.dorsatia.lbs.R;
import com.dorsatia.lbs.adapters.FaceImageAdapter;

/**
 * Shows the faces in a grid.
 */
public class FaceGridActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This must come before setContentView, because window features can't be requested once
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.face_grid_view);
		GridView gridView = findViewById(R.id.gridView1);
		gridView.setAdapter(new FaceImageAdapter(this));
	}
}
