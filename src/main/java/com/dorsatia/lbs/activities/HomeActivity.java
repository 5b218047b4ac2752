/*
 * Shows the home layout, whose one button opens ShowImageForUploadActivity.
 */
package com.dorsatia.lbs.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.dorsatia.lbs.R;
import com.dorsatia.lbs.service.LBSApplication;

public class HomeActivity extends Activity {
	LBSApplication application;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.home); 
		// The application object is kept for this screen but not read in the code here.
		application = (LBSApplication) getApplicationContext();
		
		Button button = this.findViewById(R.id.uploadImageTest);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(HomeActivity.this, ShowImageForUploadActivity.class);
				startActivity(intent);
			}
		});

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) { 
		return super.onKeyDown(keyCode, event);
	}
}
