/*
 * Shows the login screen and hands its behavior to a LoginAction built with this activity.
 * Pressing back asks for confirmation; choosing to quit stops the PostOffice, closes the shared
 * socket manager, finishes any live GoogleMapActivity instance and this activity, then ends the
 * process.
 */
package com.dorsatia.lbs.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Window;

import com.dorsatia.lbs.R;
import com.dorsatia.lbs.actions.LoginAction;
import com.dorsatia.lbs.net.interactive.PostOffice;
import com.dorsatia.lbs.net.socketsupply.SocketManagerImpl;

public class LoginActivity extends Activity {

	/**
	 * Created in onCreate only after setContentView, so the login layout already exists when
	 * LoginAction receives this activity.
	 */
	private LoginAction action;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE); 
        setContentView(R.layout.login);
        action = new LoginAction(this);
    }
    @Override
    protected void onStart() {
    	super.onStart();
    }

	public void onBackPressed() {
		new AlertDialog.Builder(this)
		.setTitle("是否要退出")
        .setPositiveButton("取消",null)
        .setNegativeButton("退出", new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which) {
				// Teardown order: stop the PostOffice, then close the socket, then finish both
				// activities; System.exit comes last and ends the process.
				PostOffice.getPostOffice().stopWork();
		        SocketManagerImpl.getSocketManager().close();
		        GoogleMapActivity ga = GoogleMapActivity.instance;
		        if(ga!=null)ga.finish();
				finish();
				System.exit(0);
			}
        })
        .create().show();
	}
}
