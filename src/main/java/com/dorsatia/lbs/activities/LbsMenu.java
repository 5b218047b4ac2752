package com.dorsatia.lbs.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.dorsatia.lbs.R;
import com.dorsatia.lbs.net.interactive.PostOffice;
import com.dorsatia.lbs.net.socketsupply.SocketManagerImpl;
import com.dorsatia.lbs.service.LBSApplication;

/**
 * 创建菜单操作
 */
public class LbsMenu {
	/**
	 * Options menu shared by activities. It holds the hosting activity to inflate menus and start
	 * or finish screens.
	 */
	private Activity parent;
	private PostOffice postOffice;

	public LbsMenu(Activity parent){
		this.parent = parent;
		this.postOffice = PostOffice.getPostOffice();
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = parent.getMenuInflater();  
		inflater.inflate(R.menu.menu, menu); // 创建菜单
		return true;
	}

	public void onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();// 菜单点击后事件处理
		switch(id){
		case R.id.aboutUs:
			about(); // 关于我们
			break;
		case R.id.logoutSystem:
			logout(); // 退出
			break;
		case R.id.exitSystem:
			exit(); // 退出当前程序
			break;
		}

	}

	/*退出后清除用户连线信息*/
	protected void logout() {
		// Queued sends and application state are cleared before the login screen opens, so nothing
		// from this session is sent afterwards.
		postOffice.refresh(); // 清空发送队列
		
		LBSApplication app = LBSApplication.instance;
		if(app!=null){
			app.refresh();
		}
		
		Intent intent = new Intent();
		intent.setClass(parent, LoginActivity.class); // 开启登录主界面
		parent.startActivity(intent);// 启动
		parent.finish(); // 关闭
	}
	/* 退出删除socket信息，清空栈操作 */
	protected void exit() {
		 postOffice.stopWork(); // 清空所有后台操作线程
		 // The map screen is reached through its static instance, which is set only in its
		 // onCreate, so it is null until the map was first created.
		 if(!(parent instanceof GoogleMapActivity) && GoogleMapActivity.instance != null){
			 GoogleMapActivity.instance.finish();
		 }
		 SocketManagerImpl.getSocketManager().close(); // 关闭长连接
		 parent.finish(); 
		 // Runs after the socket is closed and ends the whole process.
		 System.exit(0); // 退出程序
	}
	
	protected void about() {
		new AlertDialog.Builder(parent).setTitle("关于我们").setMessage("蓝湖LBS应用协议.所有权归蓝湖软件公司所有....!")
				.setPositiveButton("确定", null).show();
	}
	
}
