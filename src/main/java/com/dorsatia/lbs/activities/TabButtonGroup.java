/*
 * Wires the three tab buttons of a host activity to switch between InfoActivity, GoogleMapActivity
 * and FriendsActivity, and stores incoming chat messages. create must be called after the host has
 * set a layout that contains the tab views, because it looks them up on the parent. onMessage
 * switches the friendship tab to its alternate image and, for chat responses, saves the message to
 * the local chat log; onTab restores the normal image when switching.
 */
package com.dorsatia.lbs.activities;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageButton;

import com.dorsatia.lbs.R;
import com.dorsatia.lbs.database.DBHandler;
import com.dorsatia.lbs.net.interactive.PostOffice;
import com.dorsatia.lbs.net.interactive.Response;
import com.dorsatia.lbs.po.ChatLog;
import com.dorsatia.lbs.po.TMemberInfo;
import com.dorsatia.lbs.service.LBSApplication;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class TabButtonGroup  {

	private ImageButton info;
	private ImageButton search;
	private ImageButton frendship;
	private Activity parent;
	
	public TabButtonGroup(Activity parent) {
		this.parent = parent;
	}
	public void create(){
		info = parent.findViewById(R.id.tab_infos);
		search = parent.findViewById(R.id.tab_search);
		frendship = parent.findViewById(R.id.tab_frendship);

		
		info.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onTab(R.id.tab_infos);
			}
		});
		search.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {
				onTab(R.id.tab_search);
			}
		});
		frendship.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onTab(R.id.tab_frendship);
			}
		});
	}
	
	
	
	/**
	 * Tapping the tab of the current screen does nothing. Otherwise the PostOffice client is
	 * revoked before the new activity starts, and the host finishes unless it is a
	 * GoogleMapActivity, which stays in the back stack.
	 */
	protected void onTab(int tabID){
		Intent intent = new Intent();
		switch(tabID){
			case R.id.tab_infos:
				if(parent instanceof InfoActivity)return;
				intent.setClass(parent, InfoActivity.class);
				break;
			case R.id.tab_search:
				if(parent instanceof GoogleMapActivity)return;
				intent.setClass(parent,GoogleMapActivity.class);
				break;
			case R.id.tab_frendship:
				if(parent instanceof FriendsActivity)return;
				intent.setClass(parent, FriendsActivity.class);
				break;
			default:
				intent.setClass(parent, GoogleMapActivity.class);
		}
		frendship.setImageResource(R.drawable.menu_frendship_button);
		PostOffice.getPostOffice().revokeClient();
		parent.startActivity(intent);
		if(!(parent instanceof GoogleMapActivity)){
			parent.finish();
		}
	}
	/**
	 * Each stored row keeps the whole JSON text as the message, the sender from fromClientId
	 * ("gust" when absent), type 0 and the current member's id. The timestamp has no zero padding,
	 * so 9:07:02 is written 9:7:2.
	 */
	public void onMessage(Response response){
		frendship.setImageResource(R.drawable.menu_frendship_button2);
		if(response.getAction().equals("chat")){

	   		try
	   		{
	   			String message = response.getResponseData().toString();
	   			JSONObject obj = new JSONObject(message);
	   			
	   			ChatLog log = new ChatLog();
	   			Calendar cal = Calendar.getInstance();
	   			int year = cal.get( Calendar.YEAR );
	   			int month = cal.get( Calendar.MONTH ) + 1;
	   			int day = cal.get( Calendar.DATE );
	   			int hour = cal.get( Calendar.HOUR_OF_DAY );
	   			int minute = cal.get( Calendar.MINUTE );
	   			int second = cal.get( Calendar.SECOND );
	   			String createtime = year + "-" + month + "-" + day + " " + hour + ":" + minute + ":" + second;
	   			log.setCreatetime( createtime );
	   			log.setFriendID( obj.optString( "fromClientId", "gust" ) );
	   			log.setMessage( message );
	   			log.setMessageType( 0 );
	   			LBSApplication app = (LBSApplication)parent.getApplicationContext();
	   			TMemberInfo member = app.getMemberInfo();
	   			log.setUserID( member.getId() );
	   			DBHandler handler = new DBHandler(parent);
	   			handler.addChatLog( log );
	   			
	   		}
	   		catch(JSONException json)
	   		{
	   			json.printStackTrace();
	   		}
	   		
		}
	}

}
